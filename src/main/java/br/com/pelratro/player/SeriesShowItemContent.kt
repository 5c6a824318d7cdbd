/*
 * Draws one series cell of a lazy grid: poster artwork, a title that is masked for adult content,
 * and an episode count. Tapping the cell runs a handler built by SeriesShowAdultGate, which
 * receives the selection, folder, query, season, status and pending-adult-action states that drive
 * navigation. The currently open folder serves as the category, both for choosing the artwork and
 * for the adult check on the title.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer

@Composable
fun LazyGridItemScope.SeriesShowItemContent(
    items: List<SeriesShowRow>,
    index: Int,
    context: Context,
    folderState: MutableState<String?>,
    selectedSeriesState: MutableState<String?>,
    selectedSeriesLogoState: MutableState<String?>,
    selectedSeasonState: MutableIntState,
    queryState: MutableState<String>,
    seasonOpenedState: MutableState<Boolean>,
    statusState: MutableState<String?>,
    pendingAdultActionState: MutableState<(() -> Unit)?>,
) {
    val row = items[index]
    // Only the listed values are remember keys, so the handler is rebuilt when the row or one of
    // these states changes; SeriesShowAdultGate runs here during composition and its result
    // becomes the click action.
    val onClick = remember(
        context,
        row,
        folderState,
        selectedSeriesState,
        selectedSeriesLogoState,
        selectedSeasonState,
        queryState,
        seasonOpenedState
    ) {
        SeriesShowAdultGate(
            show = row,
            context = context,
            folderState = folderState,
            selectedSeriesState = selectedSeriesState,
            selectedSeriesLogoState = selectedSeriesLogoState,
            selectedSeasonState = selectedSeasonState,
            queryState = queryState,
            seasonOpenedState = seasonOpenedState,
            statusState = statusState,
            pendingAdultActionState = pendingAdultActionState
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(UiPanel)
            .tvFocusOutline()
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // When no folder is open, the category is an empty string rather than null.
        val category = folderState.value.orEmpty()
        // This entry exists only to feed Artwork, so it has no playable URL.
        val entry = M3uEntry(
            name = row.title,
            group = category,
            url = "",
            logo = row.logo
        )
        Artwork(
            item = entry,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.72f),
            kind = MediaKind.SERIES
        )
        Spacer(Modifier.height(8.dp))

        // The adult check uses both the series title and the current category; when it matches,
        // the real title is never shown, though the artwork and the count still are.
        val safeTitle = if (ParentalControl.isAdult(row.title, category)) {
            "Conteúdo protegido (+18)"
        } else {
            row.title
        }

        Text(
            text = safeTitle,
            color = UiWhite,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // The count is shown as is, with the same plural label even when it is 0 or 1.
        Text(
            text = "${row.count} episódios",
            color = UiQuiet,
            fontSize = 10.sp
        )
    }
}
