package br.com.pelratro.player

/**
 * Playback always asks OrbitaOfflineAccess with the second argument fixed to false.
 */
internal suspend fun PlayerActivity.offlinePlaybackDecision(): OrbitaOfflineAccess.Decision =
    OrbitaOfflineAccess.forPlayback(this, false)
