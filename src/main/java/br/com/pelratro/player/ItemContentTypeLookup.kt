/*
 * Maps an index to the content type of items[index]; an out-of-range index throws.
 */
package br.com.pelratro.player

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
