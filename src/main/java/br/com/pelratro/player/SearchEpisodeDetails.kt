/*
 * Calls TmdbEpisodeClient.searchCached with the show id, the identity's season and episode, and
 * the value OrbitaSecrets.readTmdb gives for the context. The result may be null.
 */
package br.com.pelratro.player

import android.content.Context

internal suspend fun searchEpisodeDetails(
    context: Context,
    showId: Int,
    episodeIdentity: EpisodeIdentity,
): TmdbEpisodeDetails? = TmdbEpisodeClient.searchCached(
    context,
    showId,
    episodeIdentity.season,
    episodeIdentity.episode,
    OrbitaSecrets.readTmdb(context),
)
