package br.com.pelratro.player

/** Returns null for any item. */
internal object MediaRowNullKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to its position-based key.
     */
    override fun invoke(item: Any?): Any? = null
}
