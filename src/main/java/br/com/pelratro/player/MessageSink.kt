/*
 * Lets callbacks write messages into shared Compose state, replacing the previous text.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState

internal class MessageSink(
    private val message: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        message.value = text
    }
}
