/*
 * A content-type function that ignores its argument and returns null.
 */
package br.com.pelratro.player

object M3uLibraryNullContentType : (Any) -> Nothing? {
    override operator fun invoke(item: Any): Nothing? = null
}
