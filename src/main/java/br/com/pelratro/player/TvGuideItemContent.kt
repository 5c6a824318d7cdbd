/*
 * Renders one card in a lazy TV guide list for the channel at a given index, showing its name, the
 * current programme with its time span, a progress bar with minutes left, and the next programme.
 * When the channel is adult and parental control is still locked, the name and programme details
 * are replaced by a PIN prompt. Tapping the card goes to a TvGuideLineClick built from the shared
 * pendingAdult and selected states. The card reads clock.longValue during composition, so changes
 * to that state recompose it and refresh the progress figures.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

internal class TvGuideItemContent(
    private val items: List<TvGuideLine>,
    private val context: Context,
    private val pendingAdult: MutableState<Boolean>,
    private val selected: MutableState<TvGuideLine?>,
    private val time: SimpleDateFormat,
    private val clock: MutableLongState,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be within the items list, because indexing outside it throws.
        val line = items[index]
        // The lock is worked out again on every composition, so the card follows the current
        // parental-control state.
        val locked = ParentalControl.isAdult(line.channel) && !ParentalControl.unlocked()
        val current = line.guide?.current
        val next = line.guide?.next
        // The handler is rebuilt only when context or line changes. The state holders are not
        // keys, so a handler keeps the holders it was built with.
        val onClick = remember(context, line) {
            TvGuideLineClick(line, context, pendingAdult, selected)
        }
        Column(
            Modifier
                .fillMaxWidth()
                .background(guidePanel, RoundedCornerShape(14.dp))
                .border(1.dp, guideMint.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .padding(13.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the name take the remaining width on a single line, so the badge
                // next to it always keeps its space.
                Text(
                    if (locked) "🔒 Canal protegido" else line.channel.name,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "AO VIVO", color = guideMint, fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(6.dp))
            // A locked channel shows only this hint, never the current or next programme.
            if (locked) Text(
                "Informe o PIN para visualizar a programação e assistir.",
                color = Color.LightGray,
                fontSize = 11.sp,
            )
            else {
                // Start and end are passed to Date as millisecond timestamps and formatted with
                // the shared time formatter.
                Text(
                    if (current == null) "Agora: programação indisponível"
                    else "Agora ${time.format(Date(current.start))}–${time.format(Date(current.end))}: ${current.title}",
                    color = guideMint,
                    fontSize = 12.sp,
                    maxLines = 2,
                )
                // The progress bar and remaining time appear only when a current programme exists.
                current?.let { program ->
                    val progress =
                        EpgTimelineRules.progress(program.start, program.end, clock.longValue)
                    Spacer(Modifier.height(7.dp))
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        color = guideMint,
                        trackColor = Color(0xFF34434D),
                    )
                    Spacer(Modifier.height(3.dp))
                    // toInt truncates the percentage, so a progress of 0.456 is shown as 45%.
                    Text(
                        "${(progress * 100).toInt()}% exibido  •  " +
                                "${EpgTimelineRules.remainingMinutes(program.end, clock.longValue)} min restantes",
                        color = Color.LightGray,
                        fontSize = 10.sp,
                    )
                }
                // The next programme is shown whenever it exists, even when the current one is
                // missing.
                next?.let {
                    Spacer(Modifier.height(7.dp))
                    Text(
                        "A seguir ${time.format(Date(it.start))}: ${it.title}",
                        color = Color.LightGray,
                        fontSize = 12.sp,
                        maxLines = 2,
                    )
                }
            }
            Spacer(Modifier.height(5.dp))
            Text("▶ Assistir canal", color = guideMint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
