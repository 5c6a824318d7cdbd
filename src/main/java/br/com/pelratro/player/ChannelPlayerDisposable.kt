/*
 * Releases the captured ExoPlayer when Compose disposes the effect, freeing its playback
 * resources.
 */
package br.com.pelratro.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class ChannelPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() = player.release()
}
