/*
 * Returns TMDB details for an entry, loading cast credits and writing them to the offline cache
 * when the cast is blank.
 */
package br.com.pelratro.player

import android.content.Context

internal suspend fun fetchKidsDetails(ctx: Context, metadataEntry: M3uEntry, kind: MediaKind): TmdbDetails? {
    val details = TmdbPrefetch.visible(ctx, metadataEntry, kind) ?: return null
    // A nonblank cast means credits are already present, so the network load is skipped.
    if (details.cast.isNotBlank()) return details
    val credits = TmdbClient.loadCast(ctx, details, OrbitaSecrets.readTmdb(ctx))
    val updated = details.copy(cast = credits)
    TmdbOfflineCache.put(ctx, metadataEntry, kind, updated)
    return updated
}
