/*
 * Passes an entry and its media kind straight to TmdbPrefetch.visible and returns its result.
 */
package br.com.pelratro.player

import android.content.Context

internal suspend fun artworkPrefetchVisible(
    context: Context,
    entry: M3uEntry,
    kind: MediaKind
) = TmdbPrefetch.visible(context, entry, kind)
