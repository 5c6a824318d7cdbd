/*
 * Turns a per-row key function into an index-based key lookup over the same list.
 */
package br.com.pelratro.player


internal class HomeLibraryPosterItemKey(
    private val key: Function1<MediaRow, Any>,
    private val items: List<MediaRow>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        // An out-of-range index throws here.
        return key.invoke(items[index])
    }
}
