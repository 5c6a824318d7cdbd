/*
 * Runs until cancelled, on authorized live streams only. Every five seconds it lets
 * VlcLiveRecoveryPolicy decide whether to retry, based on the clock, the recovery conditions, the
 * playing state and unexpectedLiveStop. A retry first rechecks playback access; a denial
 * deauthorizes and pauses instead. It then restarts the engine if the conditions still hold.
 */
package br.com.pelratro.player

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun OrbitaEmbeddedVlcActivity.recoverLiveStream() {
    if (!authorized.value || vod) return
    val recoveryPolicy = VlcLiveRecoveryPolicy()
    while (true) {
        delay(5_000)
        val canDecodeVideo = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
            inPipMode || pipTransitionPending
        val shouldRecover = VlcFailureRules.mayAutoRecover(authorized.value, terminalEngineError) &&
            !liveUserPaused && !pausedForBackground && canDecodeVideo &&
            !isFinishing && !isDestroyed && engine != null
        if (recoveryPolicy.shouldRetry(
                SystemClock.elapsedRealtime(),
                shouldRecover,
                playing.value,
                unexpectedLiveStop,
            )
        ) {
            val decision = withContext(Dispatchers.IO) {
                OrbitaOfflineAccess.forPlayback(this@recoverLiveStream, false)
            }
            if (!decision.allowed) {
                authorized.value = false
                message.value = decision.reason
                runCatching { engine?.pause() }
                continue
            }
            // The conditions are rechecked because the access check suspended on IO, and state may
            // have changed in the meantime.
            if (VlcFailureRules.mayAutoRecover(authorized.value, terminalEngineError) &&
                !liveUserPaused && !pausedForBackground && !isFinishing && !isDestroyed &&
                (
                    lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
                        inPipMode || pipTransitionPending
                    )
            ) {
                message.value = "Reconectando canal ao vivo..."
                runCatching {
                    engine?.stop()
                    engine?.play()
                }.onFailure { message.value = "Não foi possível reconectar este canal." }
            }
        }
    }
}
