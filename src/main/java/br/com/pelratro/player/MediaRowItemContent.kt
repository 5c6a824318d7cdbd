/*
 * Renders one lazy-list row. It uses the same lookup as the grid cell, but selection goes through
 * SelectEpisodeAction, with no adult guard or notice state, and both callbacks are passed to
 * KidsMediaRow.
 */
package br.com.pelratro.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class MediaRowItemContent(
    private val items: List<MediaRow>,
    private val epg: MutableState<Map<String, EpgNow>>,
    private val coroutineScope: CoroutineScope,
    private val store: M3uStorage,
    private val selected: MutableState<M3uEntry?>,
    private val revision: MutableIntState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val media = items[index]
        // The value is null when the EPG map has no entry for this row's URL.
        val now = epg.value[media.entry.url]
        // Keyed only on media, so a new action is built just when the row changes.
        val select = remember(media) { SelectEpisodeAction(media, selected) }
        // revision is not a key here; only a change of scope, store or row rebuilds this callback.
        val toggleFavorite = remember(coroutineScope, store, media) {
            LaunchToggleFavorite(
                scope = coroutineScope,
                store = store,
                row = media,
                revision = revision
            )
        }
        KidsMediaRow(
            media = media,
            now = now,
            onSelect = select,
            onToggleFavorite = toggleFavorite
        )
    }
}
