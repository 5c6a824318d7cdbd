package br.com.pelratro.player

/**
 * Turns a list position into the content type of that node; index must be within items.
 */
class DirectoryNodeContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<DirectoryNode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
