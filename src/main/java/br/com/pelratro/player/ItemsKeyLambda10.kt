package br.com.pelratro.player

/**
 * Turns a list position into the key of the node there; p1 outside items throws from the list
 * lookup.
 */
class ItemsKeyLambda10(
    private val key: (Any?) -> Any,
    private val items: List<DirectoryNode>,
) : (Int) -> Any {
    /*bridgeSignature:{Lkotlin/jvm/functions/Function1;->invoke(Ljava/lang/Object;)Ljava/lang/Object;}*/
    override fun invoke(p1: Int): Any = key(items[p1])
}
