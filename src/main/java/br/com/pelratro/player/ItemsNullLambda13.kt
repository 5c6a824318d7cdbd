package br.com.pelratro.player

/**
 * Ignores its argument and always returns null, so it can stand in wherever a per-item value is
 * optional.
 */
object ItemsNullLambda13 : (Any?) -> Nothing? {
    /*bridgeSignature:{Lkotlin/jvm/functions/Function1;->invoke(Ljava/lang/Object;)Ljava/lang/Object;}*/
    override fun invoke(p0: Any?): Nothing? = null
}
