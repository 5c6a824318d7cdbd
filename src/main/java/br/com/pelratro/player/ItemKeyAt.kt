/*
 * Maps a list index to key applied to the item there.
 */
package br.com.pelratro.player

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
