/*
 * Clears networkRecoveryCount if playback is still error-free both at the start and 60 seconds
 * later.
 */
package br.com.pelratro.player

import kotlinx.coroutines.delay

internal suspend fun OrbitaEmbeddedVlcActivity.resetNetworkRecoveryAfterDelay() {
    if (!playing.value) return
    delay(60_000)
    if (playing.value && !terminalEngineError) networkRecoveryCount = 0
}
