/*
 * Prefetches the season currently selected in the state for one show, and reads the TMDB key again
 * on every call.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableIntState

internal suspend fun prefetchSeasonForShow(
    context: Context,
    showId: Int,
    seasonNumberState: MutableIntState
): Boolean = TmdbEpisodeClient.prefetchSeason(context, showId, seasonNumberState.intValue, OrbitaSecrets.readTmdb(context))
