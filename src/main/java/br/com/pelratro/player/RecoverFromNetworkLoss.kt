/*
 * Handles one flagged network loss: it waits for the network while recovery stays possible,
 * rechecks playback access, then restarts the engine, resuming VOD at its last position. Every
 * exit leaves lostNetwork false. After three counted recoveries, further losses are dropped until
 * the count is reset.
 */
package br.com.pelratro.player

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrbitaEmbeddedVlcActivity.recoverFromNetworkLoss() {
    if (!lostNetwork) return
    if (networkRecoveryCount >= 3) {
        lostNetwork = false
        return
    }
    // This is a lambda so the same conditions are evaluated again after the network wait and the
    // access check, which both suspend.
    val canRecover = {
        authorized.value && !liveUserPaused && !pausedForBackground &&
            !isFinishing && !isDestroyed && (
                lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
                    inPipMode
                )
    }
    if (!OrbitaNetworkQuality.waitForNetwork(this, canRecover)) {
        lostNetwork = false
        return
    }
    val decision = withContext(Dispatchers.IO) {
        OrbitaOfflineAccess.forPlayback(this@recoverFromNetworkLoss, false)
    }
    if (!canRecover()) {
        lostNetwork = false
        return
    }
    if (!decision.allowed) {
        lostNetwork = false
        authorized.value = false
        message.value = decision.reason
        runCatching { engine?.pause() }
        return
    }
    // With no engine there is nothing to restart: no recovery is counted and the loss is dropped.
    val player = engine ?: run { lostNetwork = false; return }
    networkRecoveryCount++
    if (vod) {
        // The position is saved before the restart so the VOD stream can resume there. A position
        // of 0 leaves pendingResume false.
        resumeAt = position.longValue
        pendingResume = resumeAt > 0L
    }
    lostNetwork = false
    terminalEngineError = false
    runCatching {
        player.stop()
        player.play()
    }.onFailure {
        terminalEngineError = true
        message.value = "Não foi possível reconectar."
    }
}
