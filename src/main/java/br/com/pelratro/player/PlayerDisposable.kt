/*
 * Compose effect cleanup that ends a playback session in order: it saves progress unless playback
 * ended, detaches the listener, clears the activity's picture-in-picture player, releases the
 * player, then may delete an offline item.
 */
package br.com.pelratro.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposable(
    private val player: ExoPlayer,
    private val activity: PlayerActivity,
    private val url: String,
    private val vod: Boolean,
    private val listener: Player.Listener,
    private val offlineId: String,
    private val removeOfflineAfterRelease: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs before release so the player's position and state can still be read.
        if (player.playbackState != Player.STATE_ENDED) PlaybackProgress.save(activity, url, player, vod)
        player.removeListener(listener)
        activity.registerPipPlayer(null)
        player.release()
        // The flag is read at dispose time, so a change made during playback still applies; a
        // blank id skips removal.
        if (removeOfflineAfterRelease.value && offlineId.isNotBlank()) OrbitaOffline.remove(activity, offlineId)
    }
}
