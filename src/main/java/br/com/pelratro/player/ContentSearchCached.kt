/*
 * Runs a cached TMDB search for an entry, passing the key through unchanged.
 */
package br.com.pelratro.player

import android.content.Context

internal suspend fun contentSearchCached(context: Context, entry: M3uEntry, kind: MediaKind, key: String): TmdbDetails? =
    TmdbClient.searchCached(context, entry, kind, key)
