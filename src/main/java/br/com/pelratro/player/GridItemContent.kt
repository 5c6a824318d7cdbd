/*
 * Renders one lazy-grid cell: it finds the row by index and its current EPG entry by stream URL,
 * then passes remembered select and favorite-toggle callbacks to KidsBigCard.
 */
package br.com.pelratro.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class GridItemContent(
    private val items: List<MediaRow>,
    private val epg: MutableState<Map<String, EpgNow>>,
    private val coroutineScope: CoroutineScope,
    private val store: M3uStorage,
    private val adultGuard: (M3uEntry) -> Boolean,
    private val notice: MutableState<String?>,
    private val selectedShow: MutableState<String?>,
    private val selected: MutableState<M3uEntry?>,
    private val revision: MutableIntState
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The index must fall inside items, or this lookup throws IndexOutOfBoundsException.
        val media = items[index]
        // Reading epg.value here makes the cell recompose when the map changes; now is null when
        // the map has no entry for this URL.
        val now = epg.value[media.entry.url]
        val select = remember(adultGuard, media) {
            OpenSelectedRow(media, adultGuard, notice, selectedShow, selected)
        }
        // The callback is rebuilt only when the scope, store or row changes, so recompositions
        // reuse one instance.
        val toggleFavorite = remember(coroutineScope, store, media) {
            LaunchToggleFavorite(
                scope = coroutineScope,
                store = store,
                row = media,
                revision = revision
            )
        }
        KidsBigCard(
            media = media,
            now = now,
            onSelect = select,
            onToggleFavorite = toggleFavorite
        )
    }
}
