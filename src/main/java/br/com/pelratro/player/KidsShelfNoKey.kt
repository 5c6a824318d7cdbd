package br.com.pelratro.player

/**
 * A key function that returns null for every item.
 */
internal object KidsShelfNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
