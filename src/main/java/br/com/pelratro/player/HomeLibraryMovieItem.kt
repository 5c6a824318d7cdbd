/*
 * Lazy-list item callback: the index picks a row, which is drawn as a poster card wired to the
 * play and favourite callbacks.
 */
package br.com.pelratro.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable


// Poster card for rows that only hold movies.
internal class HomeLibraryMovieItem(
    private val items: List<MediaRow>,
    private val onPlay: Function1<MediaRow, Unit>,
    private val onFavorite: Function1<MediaRow, Unit>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = this.items[index]
        // Kind is fixed to MOVIE, so entries are never classified here.
        NativePosterCard(
            item,
            MediaKind.MOVIE,
            { onPlay(item) },
            { onFavorite(item) }
        )
    }
}
