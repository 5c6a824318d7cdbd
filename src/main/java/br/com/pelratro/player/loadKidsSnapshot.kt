/*
 * Gathers the kids screen data in one suspending pass: three shelves with their own size caps,
 * recents and favorites kept only where adultGuard returns true, and a resolved guide URL.
 */
package br.com.pelratro.player

import android.content.Context

internal suspend fun loadKidsSnapshot(store: M3uStorage, context: Context, adultGuard: (M3uEntry) -> Boolean): KidsSnapshot {
    val summary = store.summary()
    val drawings = store.kidsMedia(OrbitaKidsRules.Shelf.DRAWINGS, 600)
    val anime = store.kidsMedia(OrbitaKidsRules.Shelf.ANIME, 600)
    val channels = store.kidsMedia(OrbitaKidsRules.Shelf.CHANNELS, 300)
    val recents = store.recent(limit = 70).filter { adultGuard(it.entry) }
    val favorites = store.favoritePreview(180).filter { adultGuard(it.entry) }
    val epgUrl = EpgSourceResolver.resolve(OrbitaSecrets.getEpgUrl(context), if (summary.source == "xc://local") XcVault.epg(context) else summary.epgUrl, summary.source)
    return KidsSnapshot(drawings, anime, channels, recents, favorites, epgUrl)
}
