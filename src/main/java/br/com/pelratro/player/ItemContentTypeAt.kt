/*
 * Maps a list index to contentType applied to the item at that position.
 */
package br.com.pelratro.player

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
