/*
 * Same catalog-total check as catalogHasEntries, except any thrown error yields false.
 */
package br.com.pelratro.player

import android.content.Context

fun isCatalogLoaded(context: Context): Boolean {
    return try {
        M3uStorage(context).use {
            it.initialize()
            it.summary().total > 0
        }
    } catch (e: Throwable) {
        false
    }
}
