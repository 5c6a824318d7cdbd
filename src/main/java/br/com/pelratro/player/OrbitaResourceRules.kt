/*
 * Stateless decision rules for playback quality caps, network retries, intro skipping, speculative
 * work and cover-cache sizing.
 */
package br.com.pelratro.player

object OrbitaResourceRules {
    const val PREFETCH_REQUEST_LIMIT = 30
    const val PREFETCH_SCAN_LIMIT = 300
    const val COVER_QUEUE_LIMIT = 8

    data class Quality(val width: Int, val height: Int, val bitrate: Int)

    /**
     * Modes 1 to 4 are fixed caps. Any other mode picks 720p on low-RAM devices, 1080p at 4 Mbps
     * on metered networks, and otherwise Int.MAX_VALUE, meaning no cap.
     */
    fun quality(mode: Int, lowRam: Boolean, metered: Boolean): Quality = when (mode) {
        1 -> Quality(1920, 1080, Int.MAX_VALUE)
        2 -> Quality(1280, 720, Int.MAX_VALUE)
        3 -> Quality(854, 480, Int.MAX_VALUE)
        4 -> Quality(854, 480, 1_500_000)
        else -> if (lowRam) Quality(1280, 720, Int.MAX_VALUE) else if (metered) Quality(1920, 1080, 4_000_000) else Quality(Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)
    }

    /**
     * Retries only connection failures or timeouts that have no HTTP status while online, for
     * attempts 0, 1 and 2, so there are at most three retries.
     */
    fun networkRetry(http: Int, offline: Boolean, errorName: String, attempts: Int): Boolean =
        !offline && http == 0 && attempts in 0..2 && errorName in setOf(
            "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT",
        )

    fun validIntro(start: Long, end: Long, duration: Long): Boolean =
        start >= 0 && end > start && end - start <= 600_000 && duration > 0 && end < duration

    fun canSkipIntro(position: Long, start: Long, end: Long, duration: Long): Boolean =
        validIntro(start, end, duration) && position >= start && position < end

    fun allowSpeculative(foreground: Boolean, lowRam: Boolean, powerSave: Boolean, unmeteredValidatedWifi: Boolean): Boolean =
        foreground && !lowRam && !powerSave && unmeteredValidatedWifi

    fun coverBudget(lowRam: Boolean): Long = if (lowRam) 96L * 1024 * 1024 else 250L * 1024 * 1024

    /**
     * Resets to 0 when the scan is exhausted, an input is negative or the sum would overflow;
     * otherwise offset 270 plus 30 examined gives 300.
     */
    fun nextScanOffset(offset: Int, examined: Int, exhausted: Boolean): Int =
        if (exhausted || offset < 0 || examined < 0 || offset > Int.MAX_VALUE - examined) 0 else offset + examined
}
