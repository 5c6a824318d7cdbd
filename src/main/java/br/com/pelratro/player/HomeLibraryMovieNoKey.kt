package br.com.pelratro.player


// Default content type: every item gets the same (null) type.
internal object HomeLibraryMovieNoKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
