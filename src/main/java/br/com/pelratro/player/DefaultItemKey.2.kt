package br.com.pelratro.player

/**
 * Gives null for every item, so no item gets an explicit key.
 */
private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
