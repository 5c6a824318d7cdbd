/*
 * Flips the favorite state of the row's entry through the store.
 */
package br.com.pelratro.player

internal suspend fun toggleFavoriteEntry(store: M3uStorage, ep: MediaRow) = store.toggleFavorite(ep.entry)
