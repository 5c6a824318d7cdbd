/*
 * Loads the first page of series shows in the selected folder, using the trimmed query and sort
 * mode.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState

fun loadSeriesShows(
    store: M3uStorage,
    pageSize: Int,
    folderState: MutableState<String?>,
    queryState: MutableState<String>,
    sortModeState: MutableState<String>,
): SeriesShowsPage {
    // folderState must be non-null here, or !! throws NullPointerException.
    return store.seriesShows(folderState.value!!, queryState.value.trim(), pageSize, 0, sortModeState.value)
}
