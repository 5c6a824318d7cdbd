/*
 * Maps a list index to a content type by applying the function to the item at that index.
 */
package br.com.pelratro.player

internal class HomeLibraryIndexContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * A boxed index must be a Number and is narrowed to Int; an out-of-range index throws.
     */
    override fun invoke(index: Any?) = invoke((index as Number).toInt())
    fun invoke(index: Int) = contentType.invoke(items.get(index))
}
