/*
 * Reads the show id and season from Compose state at call time, passes them with
 * OrbitaSecrets.readTmdb's value to TmdbEpisodeClient, and returns its Boolean.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableIntState

/** Traz episódios de TMDB para a temporada selecionada. */
suspend fun prefetchSeason(
    context: Context,
    showTmdbId: MutableIntState,
    selectedSeason: MutableIntState
): Boolean {
    return TmdbEpisodeClient.prefetchSeason(
        context,
        showTmdbId.value,
        selectedSeason.value,
        OrbitaSecrets.readTmdb(context),
    )
}
