/*
 * Function object that ignores its argument and returns null for every input.
 */
package br.com.pelratro.player

object DownloadsPageNullKey : (Any?) -> Void? { override fun invoke(item: Any?): Void? = null }
