/*
 * Pure time arithmetic for a programme slot whose end is exclusive.
 */
package br.com.pelratro.player

object EpgTimelineRules {
    fun progress(start: Long, end: Long, now: Long): Float {
        if (end <= start) return 0f
        // Clamped to 0..1 before start and after end.
        return ((now - start).toDouble() / (end - start))
            .toFloat().coerceIn(0f, 1f)
    }

    fun remainingMinutes(end: Long, now: Long): Long {
        if (end <= now) return 0
        // Rounds up: 61,000 left gives 120,999 / 60,000 = 2.
        return (end - now + 59_999L) / 60_000L
    }

    fun stillCurrent(start: Long, end: Long, now: Long): Boolean = start <= now && now < end
}
