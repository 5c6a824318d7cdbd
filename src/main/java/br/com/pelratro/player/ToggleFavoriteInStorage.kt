/*
 * Opens M3uStorage and returns toggleFavorite's result; use closes the storage even when the call
 * throws.
 */
package br.com.pelratro.player

import android.content.Context

internal fun toggleFavoriteInStorage(
    context: Context,
    entry: M3uEntry,
): Boolean = M3uStorage(context).use { it.toggleFavorite(entry) }
