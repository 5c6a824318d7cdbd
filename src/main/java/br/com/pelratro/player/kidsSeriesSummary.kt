package br.com.pelratro.player

import android.content.Context

internal suspend fun kidsSeriesSummary(metadataEntry: M3uEntry, show: String, ctx: Context): TmdbDetails? {
    // Look the series up by its show name instead of the episode's own title.
    val summaryEntry = metadataEntry.copy(show)
    val details = TmdbPrefetch.visible(ctx, summaryEntry, MediaKind.SERIES) ?: return null
    // If cast is already present, skip the credits request.
    if (details.cast.isNotBlank()) return details
    val credits = TmdbClient.loadCast(ctx, details, OrbitaSecrets.readTmdb(ctx))
    val updated = details.copy(cast = credits)
    // Cache under the show-name entry, the same key used for the lookup, not the episode entry.
    TmdbOfflineCache.put(ctx, summaryEntry, MediaKind.SERIES, updated)
    return updated
}
