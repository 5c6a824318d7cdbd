package br.com.pelratro.player

import androidx.compose.runtime.MutableState

internal class RetryMessageSink(
    private val message: MutableState<String>
) : (String) -> Unit {
    /**
     * Each message replaces the previous one; only the latest is kept.
     */
    override fun invoke(it: String) {
        message.value = it
    }
}
