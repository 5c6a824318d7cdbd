/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package br.com.pelratro.player

class ProfilesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
