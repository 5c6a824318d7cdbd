/*
 * Fetches the next page of media rows for an infinite list, and picks the query from the active
 * tab. The show's episodes come from seriesEpisodes, and every other case uses the general paged
 * listing. Both calls send the offset, the page size and the total already known, and fall back to
 * the folder "Todas" when no folder is active.
 */
package br.com.pelratro.player

internal suspend fun loadMoreRows(
    activeTab: Int,
    activeSeries: String?,
    store: M3uStorage,
    activeFolder: String?,
    activeSeason: Int,
    activeQuery: String?,
    pageSize: Int,
    rowsOffset: Int,
    activeTotal: Int,
    activeKind: MediaKind,
    activeFavorites: Boolean,
    activeSort: String,
): List<MediaRow> =
    // Tab 3 with a selected show pages through that show's episodes.
    if (activeTab == 3 && activeSeries != null) {
        // A null query becomes an empty string, so the store always gets a text filter.
        store
            .seriesEpisodes(activeFolder ?: "Todas", activeSeries, activeSeason, activeQuery.orEmpty(), pageSize, rowsOffset, activeTotal)
            .rows
    } else {
        // Kind, favourites-only and sort apply only on this path. Episode paging ignores them.
        store
            .page(
                activeKind,
                activeFolder ?: "Todas",
                activeQuery.orEmpty(),
                activeFavorites,
                pageSize,
                rowsOffset,
                activeSort,
                activeTotal,
            ).rows
    }
