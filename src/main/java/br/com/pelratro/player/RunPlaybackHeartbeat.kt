/*
 * Reports playback activity to OrbitaPlaybackHeartbeat, polling every five seconds until
 * cancelled. When it stops after an active report, it sends a final inactive one. Unknown stream
 * kinds are reported as movie.
 */
package br.com.pelratro.player

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun OrbitaEmbeddedVlcActivity.runPlaybackHeartbeat(title: String) {
    if (!authorized.value) return
    val kind = when (intent.getStringExtra("orbita.stream.kind")) {
        "LIVE" -> "live"
        "SERIES" -> "series"
        else -> "movie"
    }
    // Starting as inactive means nothing is sent until playback first becomes active.
    var lastSentAt = 0L
    var lastWasActive = false
    try {
        while (true) {
            val active = playing.value && (
                lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
                    inPipMode || pipTransitionPending
                ) && !isFinishing && !isDestroyed
            val now = SystemClock.elapsedRealtime()
            // A change between active and inactive is sent immediately; while
            // active, the heartbeat is repeated every 30 seconds.
            if (active != lastWasActive || (active && now - lastSentAt >= 30_000L)) {
                OrbitaPlaybackHeartbeat.send(this@runPlaybackHeartbeat, active, title, kind)
                lastSentAt = now
                lastWasActive = active
            }
            delay(5_000L)
        }
    } finally {
        if (lastWasActive) {
            // NonCancellable lets the final send run inside a cancelled coroutine, and the 1.5
            // second timeout keeps it from delaying shutdown.
            withContext(NonCancellable + Dispatchers.IO) {
                withTimeoutOrNull(1_500) {
                    OrbitaPlaybackHeartbeat.send(this@runPlaybackHeartbeat, false, title, kind)
                }
            }
        }
    }
}
