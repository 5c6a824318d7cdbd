package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * The row click of TvGuideItemContent, through the same openChannel as the guide's rows: a locked
 * adult line is selected with pendingAdult set, so the host asks for the PIN before playing it.
 */
internal class TvGuideLineClick(
    private val line: TvGuideLine,
    private val context: Context,
    private val pendingAdult: MutableState<Boolean>,
    private val selected: MutableState<TvGuideLine?>,
) : () -> Unit {
    override fun invoke() = openChannel(
        context,
        { selected.value = line; pendingAdult.value = true },
        { selected.value = line },
        line.channel,
    )
}
