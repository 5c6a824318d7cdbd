package br.com.pelratro.player

/**
 * Turns a grid position into the content type of that series row; p1 must be a valid index.
 */
class ItemsContentTypeLambda13(
    private val contentType: (Any?) -> Any?,
    private val items: List<SeriesShowRow>,
) : (Int) -> Any? {
    /*bridgeSignature:{Lkotlin/jvm/functions/Function1;->invoke(Ljava/lang/Object;)Ljava/lang/Object;}*/
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
