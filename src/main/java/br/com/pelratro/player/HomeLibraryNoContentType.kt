package br.com.pelratro.player

/**
 * Returns null for every item, so every item gets the same, null, content type.
 */
object HomeLibraryNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
