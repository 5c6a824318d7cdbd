/*
 * Maps a list index to its item's key through the key lambda.
 */
package br.com.pelratro.player

internal class KidsShelfItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
