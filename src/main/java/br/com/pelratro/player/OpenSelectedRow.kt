/*
 * Fixes one MediaRow at construction and hands it to open with the guard and state holders, giving
 * a no-argument callback.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState

internal class OpenSelectedRow(
    private val row: MediaRow,
    private val adultGuard: (M3uEntry) -> Boolean,
    private val notice: MutableState<String?>,
    private val selectedShow: MutableState<String?>,
    private val selected: MutableState<M3uEntry?>
) : () -> Unit {
    override fun invoke() {
        open(adultGuard, notice, selectedShow, selected, row)
    }
}
