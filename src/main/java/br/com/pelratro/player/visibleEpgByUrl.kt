/*
 * Fetches current guide data for the visible rows in one batch, pairs results to rows by position,
 * drops rows without a result and keys the rest by stream URL.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState

internal suspend fun visibleEpgByUrl(visible: List<MediaRow>, snapshot: MutableState<KidsSnapshot>): Map<String, EpgNow> {
    val epgUrl = snapshot.value.epgUrl
    val values = XmlTvGuide.lookupMany(epgUrl, visible.map { it.entry.tvgId to it.entry.name })
    return visible.mapIndexedNotNull { index, row -> values.getOrNull(index)?.let { row.entry.url to it } }.toMap()
}
