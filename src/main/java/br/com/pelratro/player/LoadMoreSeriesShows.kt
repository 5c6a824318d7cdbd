/*
 * Fetches the next page of series shows from the store, using folder "Todas" and an empty query
 * when those are null.
 */
package br.com.pelratro.player

internal suspend fun loadMoreSeriesShows(
    store: M3uStorage,
    activeFolder: String?,
    activeQuery: String?,
    pageSize: Int,
    showsOffset: Int,
    activeSort: String,
    activeTotal: Int,
): List<SeriesShowRow> = store.seriesShows(activeFolder ?: "Todas", activeQuery.orEmpty(), pageSize, showsOffset, activeSort, activeTotal).rows
