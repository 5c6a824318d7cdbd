/*
 * Looks up the row at an index and returns its content type.
 */
package br.com.pelratro.player

class M3uLibraryContentTypeAdapter(private val contentType: (MediaRow) -> Any?, private val items: List<MediaRow>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
