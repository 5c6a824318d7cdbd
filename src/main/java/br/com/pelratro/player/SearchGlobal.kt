package br.com.pelratro.player

import androidx.compose.runtime.MutableState

suspend fun searchGlobal(
    store: M3uStorage,
    globalQuery: MutableState<String>
): GlobalSearchResults {
    // Group, year and section filters are fixed here; only the query varies.
    return store.searchAll(
        globalQuery.value,
        groupFilter = "",
        yearFilter = "",
        section = "TODOS",
    )
}
