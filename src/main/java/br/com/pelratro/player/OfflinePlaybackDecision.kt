package br.com.pelratro.player

/**
 * Decides whether playback may proceed, taking into account whether an offline copy is played.
 */
internal suspend fun offlinePlaybackDecision(
    activity: PlayerActivity,
    offlineId: String,
) = OrbitaOfflineAccess.forPlayback(activity, offlineId.isNotBlank())

/**
 * Playback always asks OrbitaOfflineAccess with the second argument fixed to false.
 */
internal suspend fun PlayerActivity.offlinePlaybackDecision(): OrbitaOfflineAccess.Decision =
    OrbitaOfflineAccess.forPlayback(this, false)
