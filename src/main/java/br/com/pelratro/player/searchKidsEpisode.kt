package br.com.pelratro.player

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * With no details loaded yet, the search uses id 0.
 */
internal fun searchKidsEpisode(ctx: Context, show: EpisodeIdentity, detailsState: MutableState<TmdbDetails?>) =
    TmdbEpisodeClient.searchCached(ctx, detailsState.value?.id ?: 0, show.season, show.episode, OrbitaSecrets.readTmdb(ctx))
