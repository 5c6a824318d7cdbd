/*
 * Click handler that hands a series show to requirePinFor instead of selecting it directly,
 * passing the context, status and pending-action state together with a SeriesShowSelect that
 * performs the selection itself.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SeriesShowAdultGate(
    private val show: SeriesShowRow,
    private val folderState: MutableState<String?>,
    private val selectedSeriesState: MutableState<String?>,
    private val selectedSeriesLogoState: MutableState<String?>,
    private val selectedSeasonState: MutableIntState,
    private val queryState: MutableState<String>,
    private val seasonOpenedState: MutableState<Boolean>,
    private val context: Context,
    private val statusState: MutableState<String?>,
    private val pendingAdultActionState: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // The M3uEntry carries the show's title, the current folder (an empty string if none is
        // set) and the logo, with the third field left empty.
        requirePinFor(
            context,
            statusState,
            pendingAdultActionState,
            M3uEntry(show.title, folderState.value ?: "", "", show.logo),
            SeriesShowSelect(show, selectedSeriesState, selectedSeriesLogoState, selectedSeasonState, queryState, seasonOpenedState),
        )
    }
}
