/*
 * shouldUseVlc is true only when every condition holds, including a 500, 502, 503 or 504 status
 * and retriesUsed reaching a positive retryLimit.
 */
package br.com.pelratro.player

object LiveHttpFallbackRules {
    private val transientCodes = setOf(500, 502, 503, 504)

    fun shouldUseVlc(live: Boolean, offline: Boolean, status: Int, retriesUsed: Int, retryLimit: Int, alreadyRequested: Boolean, wantsPlayback: Boolean, isVisible: Boolean): Boolean =
        live && !offline && status in transientCodes && retryLimit > 0 && retriesUsed >= retryLimit && !alreadyRequested && wantsPlayback && isVisible
}
