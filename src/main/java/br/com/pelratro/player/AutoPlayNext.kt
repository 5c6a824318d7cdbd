/*
 * Counts down eight seconds, then replaces this player with a new PlayerActivity for the next
 * series entry. Nothing happens if there is no next entry, endForNext is unset, the user
 * cancelled, or auto-next is off. Leaving the foreground resets the countdown to zero and aborts.
 */
package br.com.pelratro.player

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay

internal suspend fun OrbitaEmbeddedVlcActivity.autoPlayNext(
    nextEntry: State<M3uEntry?>,
    cancelNext: MutableState<Boolean>,
    nextCountdown: MutableIntState,
) {
    val next = nextEntry.value ?: return
    // The auto_next preference defaults to true, so auto-play stays on until it is stored as
    // false.
    if (!endForNext || cancelNext.value ||
        !getSharedPreferences("orbita_player_controls", Context.MODE_PRIVATE)
            .getBoolean("auto_next", true)
    ) return
    // Count down before switching; abort if the player leaves the foreground.
    for (count in 8 downTo 1) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            inPipMode || isFinishing || isDestroyed
        ) {
            nextCountdown.intValue = 0
            return
        }
        nextCountdown.intValue = count
        delay(1_000)
    }
    nextCountdown.intValue = 0
    // The foreground is checked again after the last second, because the loop checks only before
    // each delay.
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !inPipMode &&
        !isFinishing && !isDestroyed
    ) {
        engine?.pause()
        engine?.stop()
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("orbita.stream.url", next.url)
                .putExtra("orbita.stream.kind", "SERIES")
                .putExtra("orbita.stream.title", next.name)
                .putExtra("orbita.stream.group", next.group)
                .putExtra("orbita.stream.description", next.description)
                .putExtra("orbita.stream.tvgId", next.tvgId),
        )
        // Finishing closes this player, so only the new activity keeps playing.
        finish()
    }
}
