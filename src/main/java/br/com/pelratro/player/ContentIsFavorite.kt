/*
 * Opens storage for one favorite check, and use closes it even if the check throws.
 */
package br.com.pelratro.player

import android.content.Context

internal suspend fun contentIsFavorite(context: Context, entry: M3uEntry): Boolean =
    M3uStorage(context).use { it.isFavorite(entry) }
