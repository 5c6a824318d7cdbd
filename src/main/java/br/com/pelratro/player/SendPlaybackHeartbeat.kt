package br.com.pelratro.player

import kotlinx.coroutines.withTimeoutOrNull

// Outer timeout guard around the heartbeat send.
internal suspend fun sendPlaybackHeartbeat(
    activity: PlayerActivity,
    title: String,
    mediaKind: String,
): Boolean? = withTimeoutOrNull(1_500) {
    // Null means the send did not finish within 1,500 ms.
    OrbitaPlaybackHeartbeat.send(activity, false, title, mediaKind)
}
