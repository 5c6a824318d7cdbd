/*
 * Draws one featured series inside a lazy row as a fixed-width clickable column of artwork, title
 * and episode count; a click passes the series to onOpenSeries.
 */
package br.com.pelratro.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Poster card of one featured series in the home library row.
internal class HomeLibrarySeriesItem(
    private val items: List<SeriesFeature>,
    private val tvMode: Boolean,
    private val size: OrbitaWindowSize,
    private val onOpenSeries: (SeriesFeature) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val show = this.items[index]
        // Width depends on the screen: 190 dp in TV mode, otherwise 125 dp for narrow windows and
        // 151 dp for the rest, so tvMode wins even when size is narrow.
        Column(
            modifier = Modifier
                .width((if (tvMode) 190f else if (size.narrow) 125f else 151f).dp)
                .tvFocusOutline()
                .clickable { onOpenSeries(show) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The series' title, group and logo are wrapped in an M3uEntry so the shared Artwork
            // composable can draw it, with the kind forced to SERIES; a 0.71 width-to-height ratio
            // gives a portrait poster.
            Artwork(
                M3uEntry(show.title, show.group, "", show.logo),
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.71f),
                MediaKind.SERIES
            )
            Spacer(Modifier.height(7.dp))
            // Titles are cut to two lines with an ellipsis.
            Text(
                show.title,
                color = UiWhite,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The episode count is shown in Portuguese below the title, so a count of 24 reads "24
            // episódios".
            Text(
                "${show.count} episódios",
                color = UiMint,
                fontSize = 10.sp
            )
        }
    }
}
