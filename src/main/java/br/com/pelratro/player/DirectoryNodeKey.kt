package br.com.pelratro.player

/**
 * Turns a list position into the key of the node there; an index outside items throws from the list
 * lookup.
 */
class DirectoryNodeKey(
    private val key: (Any?) -> Any,
    private val items: List<DirectoryNode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
