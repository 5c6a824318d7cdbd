package br.com.pelratro.player

/**
 * Flips the favorite state of the row's entry and returns the store's result.
 */
private suspend fun toggleFavorite(
    store: M3uStorage,
    row: MediaRow,
): Boolean = store.toggleFavorite(row.entry)
