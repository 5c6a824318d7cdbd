package br.com.pelratro.player

/**
 * Turns a list position into the content type of that node; p1 must be a valid index into items.
 */
class ItemsContentTypeLambda10(
    private val contentType: (Any?) -> Any?,
    private val items: List<DirectoryNode>,
) : (Int) -> Any? {
    /*bridgeSignature:{Lkotlin/jvm/functions/Function1;->invoke(Ljava/lang/Object;)Ljava/lang/Object;}*/
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
