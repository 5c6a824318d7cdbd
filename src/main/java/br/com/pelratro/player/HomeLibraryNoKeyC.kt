package br.com.pelratro.player

/**
 * Returns null for every item, so no per-item key comes from here.
 */
object HomeLibraryNoKeyC : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
