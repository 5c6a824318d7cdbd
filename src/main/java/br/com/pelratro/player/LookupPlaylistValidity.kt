/*
 * Looks up playlist validity by the snapshot summary's source, ignoring other parts.
 */
package br.com.pelratro.player

import android.content.Context

fun lookupPlaylistValidity(ctx: Context, snapshot: Triple<CatalogSummary, Int, Pair<Int, Int>>): String =
    PlaylistValidityResolver.lookup(ctx, snapshot.first.source)
