package br.com.pelratro.player

/**
 * Ignores its argument and always returns null, so it can stand in wherever a per-item value is
 * optional.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
