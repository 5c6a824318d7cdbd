package br.com.pelratro.player

/**
 * Returns null for any argument, never a key or content type.
 */
internal object HomeLibrary22DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
