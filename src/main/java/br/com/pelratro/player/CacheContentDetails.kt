/*
 * Writes the details for an entry and kind into the offline cache.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun cacheContentDetails(
    context: Context,
    entry: M3uEntry,
    kind: MediaKind,
    details: MutableState<TmdbDetails?>
) {
    // Only the value held at call time is written; later state changes are not.
    TmdbOfflineCache.put(context, entry, kind, details.value)
}
