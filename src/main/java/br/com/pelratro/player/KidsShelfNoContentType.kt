package br.com.pelratro.player

/**
 * A content-type function that returns null for every item.
 */
internal object KidsShelfNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
