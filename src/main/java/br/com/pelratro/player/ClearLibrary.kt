/*
 * Wipes the stored playlist and XcVault data on the IO dispatcher, then resets the shared Compose
 * state so every screen falls back to an empty catalog with no folder, series or manager open.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearLibrary(
    context: Context,
    categoryCache: ConcurrentHashMap<MediaKind, List<CategoryFolder>>,
    store: M3uStorage,
    summary: MutableState<CatalogSummary>,
    folder: MutableState<String?>,
    folderTrail: MutableState<List<String>>,
    revision: MutableIntState,
    status: MutableState<String?>,
    showManager: MutableState<Boolean>,
    selectedSeries: MutableState<String?>,
    seasonOpened: MutableState<Boolean>
) {
    // Both clears finish before withContext returns, so the state resets below run on the caller's
    // context only after storage is empty.
    withContext(Dispatchers.IO) {
        store.clear()
        XcVault.clear(context)
    }
    OrbitaCatalogWork.setLibraryHint(context, false)
    categoryCache.clear()
    summary.value = CatalogSummary()
    folder.value = null
    folderTrail.value = emptyList()
    // Incrementing revision gives observers a changed value even when the library was already
    // empty.
    revision.intValue = revision.intValue + 1
    status.value = null
    showManager.value = false
    selectedSeries.value = null
    seasonOpened.value = false
}
