package br.com.pelratro.player

/**
 * Returns null for any item, so every item gets the same, null, content type.
 */
internal object HomeLibraryNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
