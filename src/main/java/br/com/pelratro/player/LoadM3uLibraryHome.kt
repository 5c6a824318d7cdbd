/*
 * Fills HomeData from store queries run in argument order: 18 live and 18 movie previews, 12
 * featured series, then recent, favourites, latest and recommendations.
 */
package br.com.pelratro.player

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadM3uLibraryHome(store: M3uStorage): HomeData =
    HomeData(
        store.homePreview(MediaKind.LIVE, 18),
        store.homePreview(MediaKind.MOVIE, 18),
        store.featuredSeries(12),
        store.recent(),
        store.favoritePreview(),
        store.latest(),
        store.recommendations()
    )
