/*
 * Allows a live retry only for three named network errors with httpStatus 0 and attempts from 0 to
 * 2; the delays are 3 s, 8 s, then 15 s for any other attempt.
 */
package br.com.pelratro.player

object LiveNetworkRetryRules {
    fun mayRetry(live: Boolean, offline: Boolean, httpStatus: Int, errorName: String, attempts: Int): Boolean =
        live && !offline && httpStatus == 0 && attempts in 0..2 && errorName in setOf(
            "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED",
            "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT",
            "ERROR_CODE_IO_UNSPECIFIED"
        )
    fun delayMillis(nextAttempt: Int): Long = when (nextAttempt) {
        1 -> 3_000L
        2 -> 8_000L
        else -> 15_000L
    }
}
