/*
 * Looks up a channel's current guide entry through XmlTvGuide.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState

internal suspend fun loadEpgNow(
    epgUrl: String,
    tvgId: String,
    title: String,
    epgRevision: MutableIntState,
): EpgNow? {
    // A revision of zero, the unrefreshed state, leaves cached results usable.
    return XmlTvGuide.lookup(
        epgUrl,
        tvgId,
        title,
        // A manual refresh bypasses the cache.
        epgRevision.intValue > 0,
    )
}
