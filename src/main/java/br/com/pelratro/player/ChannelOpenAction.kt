package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Keeps the whole line and reads its channel only when clicked; openChannel writes the chosen
 * entry into one of the two states.
 */
private class ChannelOpenAction(
    private val line: TvGuideLine,
    private val context: Context,
    private val pendingAdult: MutableState<M3uEntry?>,
    private val selected: MutableState<M3uEntry?>
) : () -> Unit {
    override fun invoke() {
        openChannel(context, { pendingAdult.value = it }, { selected.value = it }, line.channel)
    }
}
