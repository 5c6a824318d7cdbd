package br.com.pelratro.player

/**
 * Returns null for any argument, never a key or content type.
 */
internal object HomeLibrary10DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
