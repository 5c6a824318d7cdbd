package br.com.pelratro.player

/**
 * Turns a list position into the key of the entry there; an index outside items throws from the list
 * lookup.
 */
class M3uEntryKey(
    private val key: (Any?) -> Any?,
    private val items: List<M3uEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
