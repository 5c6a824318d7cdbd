package br.com.pelratro.player

import androidx.compose.runtime.MutableState

suspend fun searchGlobal(
    store: M3uStorage,
    globalQuery: MutableState<String>
): GlobalSearchResults {
    // Folder, group and filter are fixed here; only the query varies.
    return store.searchAll(
        globalQuery.value,
        folder = "",
        group = "",
        filter = "TODOS",
    )
}
