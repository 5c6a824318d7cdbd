/*
 * Passes the series id and the identity's season and episode numbers to
 * TmdbEpisodeClient.readCached.
 */
package br.com.pelratro.player

import android.content.Context

private suspend fun readEpisodeDetails(
    ctx: Context,
    seriesTmdbId: Int,
    id: EpisodeIdentity,
) = TmdbEpisodeClient.readCached(ctx, seriesTmdbId, id.season, id.episode)
