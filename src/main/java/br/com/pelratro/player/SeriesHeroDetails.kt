package br.com.pelratro.player

import android.content.Context

/**
 * Looks up series details by building an entry from the show name, group and logo, with an empty
 * URL, and searching the cached TMDB client with the stored key.
 */
internal suspend fun seriesHeroDetails(
    context: Context,
    show: String,
    group: String,
    logo: String,
): TmdbDetails? =
    TmdbClient.searchCached(
        context,
        M3uEntry(show, group, "", logo),
        MediaKind.SERIES,
        OrbitaSecrets.readTmdb(context),
    )
