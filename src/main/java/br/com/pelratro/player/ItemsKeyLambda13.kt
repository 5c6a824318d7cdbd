package br.com.pelratro.player

/**
 * Turns a grid position into the key of the series row there; p1 must be a valid index.
 */
class ItemsKeyLambda13(
    private val key: (Any?) -> Any,
    private val items: List<SeriesShowRow>,
) : (Int) -> Any {
    /*bridgeSignature:{Lkotlin/jvm/functions/Function1;->invoke(Ljava/lang/Object;)Ljava/lang/Object;}*/
    override fun invoke(p1: Int): Any = key(items[p1])
}
