/*
 * Computes a clamped seek target for skipping forward or back.
 */
package br.com.pelratro.player

internal object OrbitaPlaybackMath {
    fun skipPosition(positionMs: Long, durationMs: Long, deltaMs: Long): Long {
        // A negative duration means no upper bound. Otherwise the target stops 500 ms before the
        // end: with duration 10000, position 9800 and delta 10000, the result is 9500.
        val end = if (durationMs < 0L) Long.MAX_VALUE else (durationMs - 500L).coerceAtLeast(0L)
        return (positionMs.coerceAtLeast(0L) + deltaMs).coerceIn(0L, end)
    }
}
