package br.com.pelratro.player

// Default per-item lambda that yields no value for any item.
object ProfilesItemDefaultKey : (Any?) -> Void? {
    /**
     * Void has no instances, so null is the only possible result.
     */
    override fun invoke(item: Any?): Void? = null
}
