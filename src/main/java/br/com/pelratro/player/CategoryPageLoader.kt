/*
 * Returns a media kind's folders, read from the store once and then from categoryCache, paired
 * with the first page of the selected folder filtered by the trimmed query, favorites flag and
 * sort mode.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState
import java.util.concurrent.ConcurrentHashMap

fun loadCategoryPage(
    categoryCache: ConcurrentHashMap<MediaKind, List<CategoryFolder>>,
    kind: MediaKind,
    store: M3uStorage,
    pageSize: Int,
    folderState: MutableState<String?>,
    queryState: MutableState<String>,
    onlyFavoritesState: MutableState<Boolean>,
    sortModeState: MutableState<String>,
): Pair<List<CategoryFolder>, CatalogPage> {
    val folders = categoryCache[kind] ?: store.folders(kind).also { categoryCache[kind] = it }
    // With no folder selected, the store is not queried and an empty CatalogPage is returned.
    return folders to (folderState.value?.let { folder ->
        store.page(kind, folder ?: "Todas", queryState.value.trim(), onlyFavoritesState.value, pageSize, 0, sortModeState.value)
    } ?: CatalogPage(emptyList(), 0))
}
