/*
 * Draws one poster tile of a library grid for the row at a given index. The class holds shared
 * Compose state and storage. Invoke builds two remembered actions from that state: OpenMediaAction
 * for a tap on the tile and FavoriteMediaAction for a tap on the heart. It then lays out the
 * artwork with the heart in its top-right corner, and the name below. The landscapeWide flag
 * switches the background, border, padding and font size.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

class M3uLibraryGridItem(
    private val items: List<MediaRow>,
    private val landscapeWide: Boolean,
    private val context: Context,
    private val summary: MutableState<CatalogSummary>,
    private val selectedEntry: MutableState<M3uEntry?>,
    private val status: MutableState<String?>,
    private val pendingAdultAction: MutableState<(() -> Unit)?>,
    private val scope: CoroutineScope,
    private val store: M3uStorage,
    private val rows: MutableState<List<MediaRow>>,
    private val revision: MutableIntState
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the caller's item count has
        // to match this list.
        val row = items[index]
        // Keyed on context and row, so the action is rebuilt only when one of them changes. The
        // state holders are not keys, so a cached action keeps the holders it was built with.
        val onClick = remember(context, row) {
            OpenMediaAction(row, context, summary, selectedEntry, status, pendingAdultAction)
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(if (landscapeWide) Color(0xFF162233) else UiPanel)
                .border(1.dp, if (landscapeWide) UiMint.copy(alpha = 0.14f) else UiOutline, RoundedCornerShape(16.dp))
                .tvFocusOutline()
                .clickable(onClick = onClick)
                .padding(if (landscapeWide) 10.dp else 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(Modifier.fillMaxWidth()) {
                // An aspect ratio of 0.72 makes the artwork taller than it is wide: a tile 100 dp
                // wide gets about 139 dp of height.
                Artwork(row.entry, Modifier.fillMaxWidth().aspectRatio(0.72f), MediaKind.MOVIE)
                val onFavoriteClick = remember(scope, store, row) {
                    FavoriteMediaAction(row, scope, store, rows, revision, status)
                }
                // Drawn after the artwork in the same Box, so the heart sits on top of it. Its own
                // clickable takes taps on the heart, so they do not open the tile.
                Text(
                    text = if (row.favorite) "♥" else "♡",
                    color = UiMint,
                    fontSize = 20.sp,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .clickable(onClick = onFavoriteClick)
                        .padding(10.dp)
                )
            }
            Spacer(Modifier.height(8.dp))
            // The name is capped at two lines with an ellipsis.
            Text(row.entry.name, fontSize = if (landscapeWide) 14.sp else 13.sp, fontWeight = FontWeight.Bold, color = UiWhite, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
