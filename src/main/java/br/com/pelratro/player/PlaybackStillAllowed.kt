/*
 * Checks playback permission; a non-blank offlineId is passed as true, anything blank as false.
 */
package br.com.pelratro.player

internal fun playbackStillAllowed(activity: PlayerActivity, offlineId: String): OrbitaOfflineAccess.Decision =
    OrbitaOfflineAccess.forPlayback(activity, offlineId.isNotBlank())
