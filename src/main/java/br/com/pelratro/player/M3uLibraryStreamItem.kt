package br.com.pelratro.player

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * List-row counterpart of the grid cell, with the same click and favorite handlers.
 */
class M3uLibraryStreamItem(
    private val items: List<MediaRow>,
    private val kind: MediaKind,
    private val context: Context,
    private val scope: CoroutineScope,
    private val store: M3uStorage,
    private val summary: MutableState<M3uSummary?>,
    private val selectedEntry: MutableState<M3uEntry?>,
    private val status: MutableState<String?>,
    private val pendingAdultAction: MutableState<M3uEntry?>,
    private val rows: MutableState<List<MediaRow>>,
    private val revision: MutableIntState
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must be sized from this same list.
        val row = items[index]
        val onClick = remember(context, row) {
            M3uLibraryRowClick(row, context, summary, selectedEntry, status, pendingAdultAction)
        }
        // A different row value rebuilds this handler; the shared state holders are captured and
        // are not keys.
        val onFavoriteClick = remember(scope, store, row) {
            M3uLibraryFavoriteAction(row, scope, store, rows, revision, status)
        }
        StreamRow(row.entry, row.favorite, kind, onClick, onFavoriteClick)
    }
}
