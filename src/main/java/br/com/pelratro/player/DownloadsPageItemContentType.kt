/*
 * Maps a list index to the content type of the item there; indices outside items throw.
 */
package br.com.pelratro.player

class DownloadsPageItemContentType<T>(
    private val contentType: (T) -> Any?, private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
