/*
 * Returns the details stored in TmdbOfflineCache for the entry, or null when nothing is cached.
 */
package br.com.pelratro.player

import android.content.Context

internal fun kidsPosterCached(ctx: Context, metadataEntry: M3uEntry, kind: MediaKind): TmdbDetails? {
    return TmdbOfflineCache.get(ctx, metadataEntry, kind)?.details
}
