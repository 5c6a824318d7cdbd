/*
 * Turns a favorite toggle into a no-argument callback that starts ToggleFavoriteRevisionJob in the
 * given scope.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchToggleFavorite(
    private val scope: CoroutineScope,
    private val store: M3uStorage,
    private val row: MediaRow,
    private val revision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Fire-and-forget: invoke does not wait for the store write or the revision bump.
        scope.launch { ToggleFavoriteRevisionJob(store, row, revision).run() }
    }
}
