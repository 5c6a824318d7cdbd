/*
 * Draws one lazy-list position as a movie poster card. It looks up the row at the index, then
 * gives NativePosterCard click lambdas that pass the whole row. Those lambdas are remembered per
 * callback and row.
 */
package br.com.pelratro.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Renders the row at index as a movie poster card.
 */
class HomeLibraryMoviePosterItem(
    private val items: List<MediaRow>,
    private val onPlay: (MediaRow) -> Unit,
    private val onFavorite: (MediaRow) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws.
        val row = items[index]
        NativePosterCard(
                        row = row,
                        type = MediaKind.MOVIE,
                        onPlay = remember(onPlay, row) { { onPlay(row) } },
                        onFavorite = remember(onFavorite, row) { { onFavorite(row) } }
                    )
    }
}
