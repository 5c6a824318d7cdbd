/*
 * Returns null as the key for every entry, whatever it is.
 */
package br.com.pelratro.player

private object NoKeyLookup : (Any?) -> Any? {
    override fun invoke(entry: Any?): Any? = null
}
