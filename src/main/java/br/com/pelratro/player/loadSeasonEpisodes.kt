/*
 * Fetches up to 240 episodes of the show for the season currently held in selectedSeason.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState

internal suspend fun loadSeasonEpisodes(store: M3uStorage, show: String, selectedSeason: MutableState<Int>): List<MediaRow> {
    return store.kidsEpisodes(show, selectedSeason.value, 240)
}
