package br.com.pelratro.player


internal class HomeLibraryMovieItemKey(
    private val key: Function1<MediaRow, Any>,
    private val items: List<MediaRow>
) : Function1<Int?, Any> {
    override operator fun invoke(index: Int?): Any {
        // A null or out-of-range index throws here.
        return key.invoke(items[index!!])
    }
}
