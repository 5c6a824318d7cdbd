/*
 * Lazy-list item callback for mixed rows: the index picks a row, and its card kind comes from
 * classifying the entry on each composition.
 */
package br.com.pelratro.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable


// Poster card whose media kind is derived from the entry itself.
internal class HomeLibraryPosterItem(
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
        // Each lambda captures this row, so the callbacks receive it.
        NativePosterCard(
            item,
            MediaClassifier.classify(item.entry),
            { onPlay(item) },
            { onFavorite(item) }
        )
    }
}
