/*
 * Renders one tappable card of a kids shelf inside a lazy list: it takes the row at the given
 * index, draws its poster above a title of up to two lines, and hands the row to onOpen on tap.
 */
package br.com.pelratro.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.KidsShelfItem(items: List<MediaRow>, onOpen: (MediaRow) -> Unit, index: Int) {
    // Throws if index falls outside items, so the caller must pass an index into this same list.
    val row = items[index]
            Column(Modifier.width(158.dp).clip(RoundedCornerShape(21.dp)).background(KidCard).clickable { onOpen(row) }.padding(6.dp)) {
                KidsPoster(row.entry, Modifier.fillMaxWidth().height(182.dp))
                Spacer(Modifier.height(6.dp))
                // Entries classified as SERIES show the show name extracted from the entry's name
                // and group, so every episode carries one shared label; other kinds show the raw
                // name.
                Text(if (MediaClassifier.classify(row.entry) == MediaKind.SERIES) SeriesHierarchy.extract(row.entry.name, row.entry.group).show else row.entry.name, color = KidText, fontSize = 13.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
}
