/*
 * Callback that asks OrbitaOffline to resume the item with this id.
 */
package br.com.pelratro.player

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

internal class DownloadsPageResumeAction(
    private val activity: ComponentActivity, private val item: OrbitaOffline.Item,
    private val message: MutableState<String?>
) : () -> Unit {
    /**
     * Each value handed to the lambda replaces whatever message held before.
     */
    override fun invoke() { OrbitaOffline.resume(activity, item.id){ e -> message.value = e } }
}
