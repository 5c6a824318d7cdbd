/*
 * Passes the row's entry to store.toggleFavorite and returns its Boolean result unchanged.
 */
package br.com.pelratro.player

internal class ToggleFavoriteJob(private val store: M3uStorage, private val row: MediaRow) {
    fun run(): Boolean {
        return store.toggleFavorite(row.entry)
    }
}
