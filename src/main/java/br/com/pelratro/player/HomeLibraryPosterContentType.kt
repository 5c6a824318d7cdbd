/*
 * Adapts a per-row content-type function to the index-based form that lazy lists take, by looking
 * up the row first.
 */
package br.com.pelratro.player


internal class HomeLibraryPosterContentType(
    private val contentType: Function1<MediaRow, Any?>,
    private val items: List<MediaRow>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // An out-of-range index throws here.
        return contentType.invoke(items[index])
    }
}
