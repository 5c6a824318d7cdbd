/*
 * Initializes storage, reads the stored playlist source, then closes the handle.
 */
package br.com.pelratro.player

import android.content.Context

fun playlistSourceLookup(ctx: Context): String {
    return M3uStorage(ctx).use {
        it.initialize()
        it.summary().source
    }
}
