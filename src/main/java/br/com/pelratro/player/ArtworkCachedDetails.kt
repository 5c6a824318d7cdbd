/*
 * Returns only the details part of an offline cache hit, or null on a miss.
 */
package br.com.pelratro.player

import android.content.Context

internal suspend fun artworkCachedDetails(context: Context, entry: M3uEntry, kind: MediaKind): TmdbDetails? =
    TmdbOfflineCache.get(context, entry, kind)?.details
