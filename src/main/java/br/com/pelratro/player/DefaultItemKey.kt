package br.com.pelratro.player

// Yields null for every item.
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * A Nothing? return still satisfies the Any? result of the function type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
