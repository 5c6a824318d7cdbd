package br.com.pelratro.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Draws one live card per list index, using the HomeLibraryLive play and favourite actions.
 */
internal class HomeLibraryLiveItemContent(
    private val items: List<MediaRow>,
    private val onPlay: (M3uEntry) -> Unit,
    private val onFavorite: (MediaRow) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index comes from the lazy list and must lie within items.
        val item = items[index]
        // Actions are kept across recompositions while the callback and row stay the same
        NativeLiveCard(
            item,
            remember(onPlay, item) { HomeLibraryLivePlayAction(onPlay, item) },
            remember(onFavorite, item) { HomeLibraryLiveFavoriteAction(onFavorite, item) }
        )
    }
}
