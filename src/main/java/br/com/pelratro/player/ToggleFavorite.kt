package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Flips the favorite state of the row's entry and returns the store's result.
 */
private suspend fun toggleFavorite(
    store: M3uStorage,
    row: MediaRow,
): Boolean = store.toggleFavorite(row.entry)

/**
 * The heart of a row on screen: the store toggles on IO, the row in rows takes the new state, the
 * revision reloads the other lists; a store that fails leaves its message in status.
 */
internal fun toggleFavorite(
    scope: CoroutineScope,
    store: M3uStorage,
    rows: MutableState<List<MediaRow>>,
    revision: MutableIntState,
    status: MutableState<String?>,
    media: MediaRow
) {
    scope.launch {
        val favorite = runCatching { withContext(Dispatchers.IO) { toggleFavorite(store, media) } }
            .getOrElse { status.value = "Não foi possível salvar o favorito."; return@launch }
        rows.value = rows.value.map { if (it.entry.url == media.entry.url) it.copy(favorite = favorite) else it }
        revision.intValue++
    }
}
