/*
 * Called on each poll with a timestamp, and decides whether to restart a live VLC stream. The
 * state carries over between calls. A retry needs an unexpected stop or 20 s spent stopped, at
 * most three attempts are made, and 60 s of steady playback resets the count.
 */
package br.com.pelratro.player

internal class VlcLiveRecoveryPolicy {
    private var firstStoppedAtMs = -1L
    private var stableSinceMs = -1L
    private var lastAttemptMs = -1L
    private var attempts = 0

    fun shouldRetry(
        nowMs: Long,
        eligible: Boolean,
        playing: Boolean,
        unexpectedStop: Boolean,
    ): Boolean {
        // This clears the timers but keeps the attempt count and the time of the last attempt.
        if (!eligible) {
            firstStoppedAtMs = -1L
            stableSinceMs = -1L
            return false
        }
        if (playing) {
            firstStoppedAtMs = -1L
            if (stableSinceMs < 0L) stableSinceMs = nowMs
            // The count resets only after a full minute of continuous playback.
            if (nowMs - stableSinceMs >= 60_000L) { attempts = 0; lastAttemptMs = -1L }
            return false
        }
        stableSinceMs = -1L
        if (firstStoppedAtMs < 0L) firstStoppedAtMs = nowMs
        if (!unexpectedStop && nowMs - firstStoppedAtMs < 20_000L) return false
        if (attempts >= 3) return false
        // The wait before the next attempt grows with the attempts already made.
        val minimumInterval = when (attempts) { 0 -> 0L; 1 -> 10_000L; else -> 20_000L }
        if (lastAttemptMs >= 0L && nowMs - lastAttemptMs < minimumInterval) return false
        attempts++
        lastAttemptMs = nowMs
        // This restarts the 20 s stall timer, so a later quiet stop waits again before the next
        // attempt.
        firstStoppedAtMs = nowMs
        return true
    }
}
