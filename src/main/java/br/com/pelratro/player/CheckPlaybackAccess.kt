/*
 * Runs the playback access check on IO. If allowed, it marks the player authorized and refreshes
 * auto-PiP; if denied, it shows the reason.
 */
package br.com.pelratro.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrbitaEmbeddedVlcActivity.checkPlaybackAccess() {
    val decision = withContext(Dispatchers.IO) {
        OrbitaOfflineAccess.forPlayback(this@checkPlaybackAccess, false)
    }
    if (decision.allowed) {
        authorized.value = true
        updateAutoPip()
    } else {
        message.value = decision.reason
    }
}
