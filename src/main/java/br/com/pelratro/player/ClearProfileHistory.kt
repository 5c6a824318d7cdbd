/*
 * Opens a storage handle, clears one profile's history, then closes it.
 */
package br.com.pelratro.player

import android.content.Context

fun clearProfileHistory(ctx: Context, profile: String) {
    M3uStorage(ctx).use { it.clearProfileHistory(profile) }
}
