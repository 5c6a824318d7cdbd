package br.com.pelratro.player

import android.content.Context

/**
 * Reads TMDB details only from the offline cache for the entry and kind, and gives null when
 * nothing is cached.
 */
private suspend fun premiumFeaturedDetails(
    context: Context,
    entry: M3uEntry,
    kind: MediaKind,
): TmdbDetails? = TmdbOfflineCache.get(context, entry, kind)?.details
