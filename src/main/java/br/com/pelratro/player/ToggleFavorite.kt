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
 * Toggles media's favourite off the main thread, marks it in rows and bumps revision so the other
 * lists read it again; a failed write leaves a message in status.
 */
internal fun toggleFavorite(
    scope: CoroutineScope,
    store: M3uStorage,
    rows: MutableState<List<MediaRow>>,
    revision: MutableIntState,
    status: MutableState<String?>,
    media: MediaRow,
) {
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { toggleFavorite(store, media) } }
            .onSuccess { on ->
                rows.value = rows.value.map { if (it.entry.url == media.entry.url) it.copy(favorite = on) else it }
                revision.intValue++
            }
            .onFailure { status.value = "Não foi possível atualizar os favoritos." }
    }
}
