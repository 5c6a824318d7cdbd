package br.com.pelratro.player

internal class HomeLibrary22ContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * The argument is a list index; out of range indices make items.get throw.
     */
    override fun invoke(p1: Any?) = invoke((p1 as Number).toInt())
    fun invoke(id: Int) = contentType.invoke(items.get(id))
}
