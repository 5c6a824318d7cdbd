/*
 * Adapts open to a one-argument callback, so each MediaRow passed in is opened with the same guard
 * and shared state holders.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState

internal class OpenKidsRow(
    private val adultGuard: (M3uEntry) -> Boolean,
    private val notice: MutableState<String?>,
    private val selectedShow: MutableState<String?>,
    private val selected: MutableState<M3uEntry?>
) : (MediaRow) -> Unit {
    override fun invoke(row: MediaRow) {
        open(adultGuard, notice, selectedShow, selected, row)
    }
}
