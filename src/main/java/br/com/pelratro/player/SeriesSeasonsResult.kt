package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Returns the show's seasons, the season actually used, and the first page of that season's
 * episodes.
 */
fun seriesSeasonsResult(
    store: M3uStorage,
    group: String,
    show: String,
    pageSize: Int,
    selectedSeasonState: MutableIntState,
    queryState: MutableState<String>,
): Triple<List<SeriesSeasonRow>, Int, CatalogPage> {
    val seasons = store.seriesSeasons(group, show)
    val selected = selectedSeasonState.intValue
    // Keep the selected season if it exists, otherwise fall back to the first one (or -1 when there are none)
    val season = when {
        seasons.any { it.season == selected } -> selected
        seasons.isNotEmpty() -> seasons.first().season
        else -> -1
    }
    // The resolved season is returned, not written back, so selectedSeasonState keeps its value.
    // With no seasons, episodes are requested for season -1.
    return Triple(seasons, season, store.seriesEpisodes(group, show, season, queryState.value.trim(), pageSize))
}
