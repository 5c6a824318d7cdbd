/*
 * Returns the key lambda's result for the row at an index.
 */
package br.com.pelratro.player

class M3uLibraryKeyAdapter(private val key: (MediaRow) -> Any, private val items: List<MediaRow>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
