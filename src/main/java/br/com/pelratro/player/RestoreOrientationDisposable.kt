/*
 * Compose effect cleanup that puts back the saved requested orientation and shows the system bars
 * again.
 */
package br.com.pelratro.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class RestoreOrientationDisposable(
    private val activity: PlayerActivity,
    private val oldOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        activity.requestedOrientation = oldOrientation
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }
}
