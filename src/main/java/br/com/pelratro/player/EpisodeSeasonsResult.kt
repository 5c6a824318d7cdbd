package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableIntState

/**
 * Opens storage once for both queries and closes it after. Returns the seasons, the season
 * actually used, and its episode page.
 */
internal suspend fun episodeSeasonsResult(
    context: Context,
    entry: M3uEntry,
    identity: EpisodeIdentity,
    seasonNumberState: MutableIntState
): Triple<List<SeriesSeasonRow>, Int, CatalogPage> = M3uStorage(context).use { storage ->
    val seasons = storage.seriesSeasons(entry.group, identity.show)
    // Keeps the selected season if the show has it, else the first season, or -1 when there is none.
    val activeSeason = seasonNumberState.intValue
        .takeIf { season -> seasons.any { it.season == season } }
        ?: seasons.firstOrNull()?.season
        ?: -1
    // Episodes come from the resolved season, not the raw state, and are capped at 120. The state
    // itself is never updated.
    Triple(seasons, activeSeason, storage.seriesEpisodes(entry.group, identity.show, activeSeason, limit = 120))
}
