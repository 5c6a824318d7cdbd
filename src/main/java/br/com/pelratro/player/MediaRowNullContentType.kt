package br.com.pelratro.player

/** Returns null for any item. */
internal object MediaRowNullContentType : (Any?) -> Any? {
    /**
     * Gives every item the same, null, content type.
     */
    override fun invoke(item: Any?): Any? = null
}
