/*
 * Draws one home-library card for the entry at a given index: a fixed-width, focus-outlined,
 * clickable column with artwork, an optional playback progress bar and a title. Clicking the card
 * passes that item's MediaRow to onPlay. Saved progress is looked up through ctx by the entry URL,
 * so the bar only appears for entries with a stored position.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class HomeLibraryArtworkItem(
    private val items: List<MediaRow>,
    private val tvMode: Boolean,
    private val onPlay: (MediaRow) -> Unit,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be inside items, or the lookup throws IndexOutOfBoundsException.
        val row = items[index]
        Column(
                        modifier =
                            Modifier.width(if (tvMode) 200.dp else 158.dp)
                                .tvFocusOutline()
                                .clickable(onClick = remember(onPlay, row) { { onPlay(row) } }),
                    ) {
                        Artwork(row.entry, Modifier.fillMaxWidth().height(170.dp))
                        // A null result means nothing is saved for this URL, and no bar is drawn.
                        PlaybackProgress.read(ctx, row.entry.url)?.let { saved ->
                            if (saved.durationMs > 0L) {
                                LinearProgressIndicator(
                                    progress = remember(saved) { HomeLibraryArtworkProgressFraction(saved) },
                                    modifier = Modifier.fillMaxWidth().height(3.dp),
                                    color = UiMint,
                                    trackColor = UiOutline
                                )
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            row.entry.name,
                            color = UiWhite,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
    }
}
