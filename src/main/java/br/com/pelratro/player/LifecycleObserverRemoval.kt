package br.com.pelratro.player

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

/** Remove o observador do ciclo de vida quando o efeito é descartado. */
class LifecycleObserverRemoval(
    private val host: ComponentActivity?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // With a null host nothing is removed, so dispose does nothing.
        host?.lifecycle?.removeObserver(observer)
    }
}
