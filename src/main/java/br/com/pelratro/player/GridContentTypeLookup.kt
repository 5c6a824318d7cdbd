/*
 * Maps a grid index to the content type of that list item.
 */
package br.com.pelratro.player

private class GridContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
