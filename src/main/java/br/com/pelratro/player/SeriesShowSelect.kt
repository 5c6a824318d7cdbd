/*
 * Selects a series show by recording its title and logo, resetting the season choice and search,
 * and opening the season view that seriesSeasonsResult fills.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SeriesShowSelect(
    private val show: SeriesShowRow,
    private val selectedSeriesState: MutableState<String?>,
    private val selectedSeriesLogoState: MutableState<String?>,
    private val selectedSeasonState: MutableIntState,
    private val queryState: MutableState<String>,
    private val seasonOpenedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedSeriesState.value = show.title
        selectedSeriesLogoState.value = show.logo
        // Unless a season numbered -999 exists, seriesSeasonsResult falls back to this show's first
        // season.
        selectedSeasonState.intValue = -999
        // An empty query means the first episode page that seriesSeasonsResult loads is
        // unfiltered.
        queryState.value = ""
        seasonOpenedState.value = true
    }
}
