/*
 * Resolves a series' TMDB id through TmdbClient.searchCached with the value from
 * OrbitaSecrets.readTmdb, returning 0 when no details come back.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableState

fun lookupTmdbId(
    context: Context,
    showTitle: String,
    showLogo: String,
    folderState: MutableState<String?>,
): Int {
    val details = TmdbClient.searchCached(
        context,
        M3uEntry(showTitle, folderState.value ?: "", "", showLogo),
        MediaKind.SERIES,
        OrbitaSecrets.readTmdb(context),
    )
    return details?.id ?: 0
}
