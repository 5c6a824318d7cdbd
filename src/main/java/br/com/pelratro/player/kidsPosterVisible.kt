/*
 * A thin suspend wrapper that returns the TmdbPrefetch.visible details for the entry and kind.
 */
package br.com.pelratro.player

import android.content.Context

internal suspend fun kidsPosterVisible(ctx: Context, metadataEntry: M3uEntry, kind: MediaKind): TmdbDetails? {
    return TmdbPrefetch.visible(ctx, metadataEntry, kind)
}
