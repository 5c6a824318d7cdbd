/*
 * Returns the still from readCached for that episode, or an empty string when the result or its
 * still is null.
 */
package br.com.pelratro.player

import android.content.Context

internal fun readEpisodeStill(ctx: Context, seriesTmdbId: Int, id: EpisodeIdentity): String =
    TmdbEpisodeClient.readCached(ctx, seriesTmdbId, id.season, id.episode)?.still ?: ""
