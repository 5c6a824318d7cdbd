/*
 * Watchdog that is called repeatedly with the current time and player state to decide when a live
 * stream needs recovery. It tracks the last healthy time and the last seen position. Recovery
 * fires after 20 s of buffering, 5 s of being ended, or 25 s frozen once progress was seen. It
 * fires at most three times, with growing gaps between tries.
 */
package br.com.pelratro.player

class LivePlaybackRecoveryPolicy {
    private var observedProgress = false
    private var recoveries = 0
    private var lastHealthyMs = -1L
    private var lastObservedPosition = -1L
    private var stableSinceMs = -1L
    private var lastRecoveryMs = -1L

    fun shouldRecover(nowMs: Long, active: Boolean, buffering: Boolean, ended: Boolean, readyPlaying: Boolean, positionMs: Long): Boolean {
        // Inactive playback clears the timers but keeps recoveries and observedProgress.
        if (!active) {
            lastHealthyMs = -1L
            lastObservedPosition = -1L
            stableSinceMs = -1L
            return false
        }
        // The first active call seeds the baseline, so timeouts count from now.
        if (lastHealthyMs < 0L) {
            lastHealthyMs = nowMs
            lastObservedPosition = positionMs
        }
        if (readyPlaying) {
            // A jump back of more than 10 s means the stream restarted; forget the old position
            if (lastObservedPosition > 0L && positionMs >= 0L && lastObservedPosition - positionMs > 10_000L) lastObservedPosition = -1L
            if (positionMs > lastObservedPosition) {
                observedProgress = true
                lastObservedPosition = positionMs
                lastHealthyMs = nowMs
                if (stableSinceMs < 0L) stableSinceMs = nowMs
                // Sixty seconds of steady progress forgives earlier recoveries.
                if (nowMs - stableSinceMs >= 60_000L) {
                    recoveries = 0
                    lastRecoveryMs = -1L
                }
            }
        } else {
            stableSinceMs = -1L
        }
        val dueToBuffering = buffering && nowMs - lastHealthyMs >= 20_000L
        val dueToEnd = ended && nowMs - lastHealthyMs >= 5_000L
        val dueToFrozenPlayback = readyPlaying && observedProgress && nowMs - lastHealthyMs >= 25_000L
        if ((!dueToBuffering && !dueToEnd && !dueToFrozenPlayback) || recoveries >= 3) return false
        // Back off longer after each recovery already made
        if (lastRecoveryMs >= 0L && nowMs - lastRecoveryMs < recoveries * 20_000L) return false
        // Because recoveries is counted here, the next try needs 20 s after the first recovery and
        // 40 s after the second.
        recoveries++
        lastRecoveryMs = nowMs
        // Resetting the baseline gives the restarted stream a full timeout window.
        lastHealthyMs = nowMs
        lastObservedPosition = positionMs
        stableSinceMs = -1L
        return true
    }
}
