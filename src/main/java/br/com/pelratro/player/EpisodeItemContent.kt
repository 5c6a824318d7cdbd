/*
 * Renders one row of an episode list inside a lazy list. The invoke operator picks the row by
 * index and reads the shared show-id and season-cache revision states. It then builds the open and
 * favourite callbacks and hands everything to EpisodeCard. EpisodeCard loads episode details and a
 * still image on the IO dispatcher, keyed on that id and revision, and lays out artwork, text and
 * a heart toggle. The mutable states passed in belong to the wider screen, and this class only
 * forwards them to the two callback objects.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the list and every state holder one episode row needs, so one instance can be invoked for
 * each index.
 */
internal class EpisodeItemContent(
    private val items: List<MediaRow>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val store: M3uStorage,
    private val showTmdbIdState: MutableIntState,
    private val seasonCacheRevisionState: MutableIntState,
    private val parentSeriesDetailsState: MutableState<TmdbDetails?>,
    private val selectedEntryState: MutableState<M3uEntry?>,
    private val statusState: MutableState<String?>,
    private val pendingAdultActionState: MutableState<(() -> Unit)?>,
    private val rowsState: MutableState<List<MediaRow>>,
    private val revisionState: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, since an out-of-range index throws.
        val row = items[index]
        // Reading these delegated states during composition makes the row recompose when the
        // matched show id or the season cache revision changes.
        val tmdbId by showTmdbIdState
        val tmdbReloadRevision by seasonCacheRevisionState
        // Remembered per context and row, so recomposition reuses the callback until either
        // changes. The state holders are not keys, so swapping one would not rebuild it.
        val onOpen = remember(context, row) {
            EpisodePinAction(row, parentSeriesDetailsState, selectedEntryState, context, statusState, pendingAdultActionState)
        }
        // The favourite callback is rebuilt only when the scope, store or row changes.
        val onToggleFavorite = remember(scope, store, row) {
            EpisodeFavoriteAction(row, scope, store, rowsState, revisionState, statusState)
        }
        // The id and revision go in as plain values, so EpisodeCard's produceState blocks restart
        // when either changes.
        EpisodeCard(row, tmdbId, tmdbReloadRevision, onOpen, onToggleFavorite)
    }
}

/**
 * One episode of the open season: its TMDB still, the list's name, TMDB's title and synopsis once
 * the show is matched (tmdbId > 0; a finished season prefetch bumps tmdbReloadRevision), and ♥.
 */
@Composable
internal fun EpisodeCard(row: MediaRow, tmdbId: Int, tmdbReloadRevision: Int, onOpen: () -> Unit, onToggleFavorite: () -> Unit) {
    val context = LocalContext.current
    // Season and episode identity is parsed from the entry name and group once per row, not on
    // every recomposition.
    val identity = remember(row) { SeriesHierarchy.extract(row.entry.name, row.entry.group) }
    // Restarts when tmdbId or the revision changes. With tmdbId at zero or below no lookup runs,
    // so the value keeps whatever it last held, which is null on first composition.
    val details by produceState<TmdbEpisodeDetails?>(null, tmdbId, tmdbReloadRevision) {
        if (tmdbId > 0) value = withContext(Dispatchers.IO) { searchEpisodeDetails(context, tmdbId, identity) }
    }
    // Also keyed on details, so the still is read again once episode details arrive. It has no
    // tmdbId guard, and it starts from an empty string.
    val still by produceState("", tmdbId, tmdbReloadRevision, details) {
        value = withContext(Dispatchers.IO) { readEpisodeStill(context, tmdbId, identity) }
    }
    // The clickable comes after the outer padding and clip, so the 16/5 dp margin is not tappable
    // and the tap area stays inside the rounded panel.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp).clip(RoundedCornerShape(12.dp)).background(UiPanel)
            .tvFocusOutline().clickable(onClick = onOpen).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The still shows as the logo of a LIVE-kind stand-in entry: Artwork asks TMDB nothing for it.
        Artwork(M3uEntry(row.entry.name, row.entry.group, "", still.ifBlank { row.entry.logo }), Modifier.width(128.dp).aspectRatio(16f / 9f), MediaKind.LIVE)
        // weight(1f) gives the text column whatever width is left between the 128 dp artwork and
        // the heart.
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(row.entry.name, color = UiWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            details?.let { episode ->
                Text(listOf(episode.name, episode.runtimeMinutes.takeIf { it > 0 }?.let { "$it min" }).filterNotNull().joinToString(" · "), color = UiMint, fontSize = 11.sp, maxLines = 1)
                Text(episode.overview, color = UiQuiet, fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
        // The heart has its own clickable, so tapping it toggles the favourite instead of opening
        // the episode.
        Text(if (row.favorite) "♥" else "♡", color = UiMint, fontSize = 20.sp, modifier = Modifier.clickable(onClick = onToggleFavorite).padding(8.dp))
    }
}
