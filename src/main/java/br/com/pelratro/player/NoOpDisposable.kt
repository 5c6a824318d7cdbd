/*
 * Compose effect cleanup whose dispose deliberately does nothing.
 */
package br.com.pelratro.player

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
