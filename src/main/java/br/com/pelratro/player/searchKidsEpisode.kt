/*
 * Searches cached episode details under the series id held in detailsState.
 */
package br.com.pelratro.player

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Falls back to id 0 while detailsState.value is null.
 */
internal fun searchKidsEpisode(ctx: Context, episode: EpisodeIdentity, detailsState: MutableState<TmdbDetails?>) =
    TmdbEpisodeClient.searchCached(ctx, detailsState.value?.id ?: 0, episode.season, episode.episode, OrbitaSecrets.readTmdb(ctx))
