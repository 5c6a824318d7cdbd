/*
 * Draws one clickable poster tile for the row at the given index, with movie-style artwork above
 * the entry's name. The tile is 106 dp wide on narrow windows and 128 dp wide otherwise. The 0.69
 * aspect ratio sets the artwork height from that width: about 154 dp for 106 dp, and about 186 dp
 * for 128 dp. A click passes the row's entry to onSelect.
 */
package br.com.pelratro.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.MediaRowItem(
    index: Int,
    items: List<MediaRow>,
    detailSize: OrbitaWindowSize,
    onSelect: (M3uEntry) -> Unit,
) {
    // The index must be within items, or this lookup throws.
    val row = items[index]
    Column(
        Modifier
            .width(if (detailSize.narrow) 106.dp else 128.dp)
            .clickable(onClick = MediaRowSelectAction(onSelect, row)),
    ) {
        Artwork(row.entry, Modifier.fillMaxWidth().aspectRatio(0.69f), MediaKind.MOVIE)
        Spacer(Modifier.height(5.dp))
        // Long names are cut to two lines and end with an ellipsis.
        Text(
            row.entry.name,
            color = UiWhite,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
