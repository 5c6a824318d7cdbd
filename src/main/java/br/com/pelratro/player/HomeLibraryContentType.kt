/*
 * Turns an item-based content-type function into an index-based one by reading items[index] first.
 */
package br.com.pelratro.player

class HomeLibraryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
