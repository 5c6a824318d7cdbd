/*
 * Click callback object that, when invoked, writes the episode's entry into the shared selected
 * state.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState

internal class SelectEpisodeAction(
    private val ep: MediaRow,
    private val selected: MutableState<M3uEntry?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = ep.entry
    }
}
