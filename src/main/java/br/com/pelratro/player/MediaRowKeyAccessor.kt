/*
 * Adapts an item-based key lambda into an index-based one through items[index].
 */
package br.com.pelratro.player

internal class MediaRowKeyAccessor(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
