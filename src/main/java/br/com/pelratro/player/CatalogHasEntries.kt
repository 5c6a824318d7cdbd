/*
 * Initializes catalog storage, returns whether its total exceeds zero, then closes it.
 */
package br.com.pelratro.player

import android.content.Context

fun catalogHasEntries(context: Context): Boolean {
    return M3uStorage(context).use { storage ->
        storage.initialize()
        storage.summary().total > 0
    }
}
