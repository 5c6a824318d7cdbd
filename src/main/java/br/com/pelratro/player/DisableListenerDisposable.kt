/*
 * Compose effect cleanup that turns off the wrapped orientation listener when the effect is
 * disposed.
 */
package br.com.pelratro.player

import android.view.OrientationEventListener
import androidx.compose.runtime.DisposableEffectResult

internal class DisableListenerDisposable(
    private val listener: OrientationEventListener,
) : DisposableEffectResult {
    override fun dispose() {
        listener.disable()
    }
}
