/*
 * Maps a list index to the key of the item there; indices outside items throw.
 */
package br.com.pelratro.player

class DownloadsPageItemKey<T>(
    private val key: (T) -> Any?, private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
