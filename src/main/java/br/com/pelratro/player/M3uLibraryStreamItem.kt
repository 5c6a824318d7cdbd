/*
 * Renders one row of a category list for a given media kind. M3uLibraryStreamItem picks the row by
 * index and builds a remembered open action and a remembered favorite action from the state and
 * storage it holds. It then hands both actions to StreamRow, which draws the artwork, the name and
 * group, and a heart with its own tap.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

class M3uLibraryStreamItem(
    private val items: List<MediaRow>,
    private val kind: MediaKind,
    private val context: Context,
    private val scope: CoroutineScope,
    private val store: M3uStorage,
    private val summary: MutableState<CatalogSummary>,
    private val selectedEntry: MutableState<M3uEntry?>,
    private val status: MutableState<String?>,
    private val pendingAdultAction: MutableState<(() -> Unit)?>,
    private val rows: MutableState<List<MediaRow>>,
    private val revision: MutableIntState
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count has to match this list.
        val row = items[index]
        val onClick = remember(context, row) {
            OpenMediaAction(row, context, summary, selectedEntry, status, pendingAdultAction)
        }
        // Keyed on scope, store and row, so each row gets its own favorite action. The state
        // holders are not keys, so a cached action keeps the holders it was built with.
        val onFavoriteClick = remember(scope, store, row) {
            FavoriteMediaAction(row, scope, store, rows, revision, status)
        }
        StreamRow(row.entry, row.favorite, kind, onClick, onFavoriteClick)
    }
}

/** One line of a category list: artwork, name and group, then the ♥ with its own tap. */
@Composable
internal fun StreamRow(entry: M3uEntry, favorite: Boolean, kind: MediaKind, onClick: () -> Unit, onFavorite: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).background(UiPanel, RoundedCornerShape(12.dp))
            .tvFocusOutline().clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Live entries get a 56 by 56 dp square, and other kinds get a 44 by 56 dp portrait box.
        Artwork(entry, Modifier.size(if (kind == MediaKind.LIVE) 56.dp else 44.dp, 56.dp), kind)
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the text column whatever width is left after the artwork and the heart,
        // so long names ellipsize instead of pushing the heart off the row.
        Column(Modifier.weight(1f)) {
            Text(entry.name, color = UiWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(entry.group, color = UiQuiet, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(if (favorite) "♥" else "♡", color = UiMint, fontSize = 20.sp, modifier = Modifier.clickable(onClick = onFavorite).padding(8.dp))
    }
}
