/*
 * Click callback that asks the offline layer to retry this item's failed download, with messages
 * written into the shared text state.
 */
package br.com.pelratro.player

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

internal class RetryFailedAction(
    private val activity: ComponentActivity,
    private val item: OrbitaOffline.Item,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        OrbitaOffline.retryFailed(
            activity,
            item.id,
            MessageSink(message)
        )
    }
}
