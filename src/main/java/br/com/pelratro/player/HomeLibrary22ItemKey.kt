package br.com.pelratro.player

internal class HomeLibrary22ItemKey(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : (Any?) -> Any {
    /**
     * The argument must be a Number used as a list index; anything else fails the cast.
     */
    override fun invoke(p1: Any?) = invoke((p1 as Number).toInt())
    fun invoke(id: Int) = key.invoke(items.get(id))
}
