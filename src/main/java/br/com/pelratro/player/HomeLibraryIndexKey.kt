/*
 * Maps a list index to a key by applying the key function to the item at that index.
 */
package br.com.pelratro.player

internal class HomeLibraryIndexKey(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : (Any?) -> Any {
    /**
     * A non-Number index fails the cast and throws.
     */
    override fun invoke(index: Any?) = invoke((index as Number).toInt())
    fun invoke(index: Int) = key.invoke(items.get(index))
}
