/*
 * Callback that asks OrbitaOffline to pause the item with this id, passing the activity along.
 */
package br.com.pelratro.player

import androidx.activity.ComponentActivity

internal class DownloadsPagePauseAction(
    private val activity: ComponentActivity, private val item: OrbitaOffline.Item
) : () -> Unit { override fun invoke() { OrbitaOffline.pause(activity, item.id) } }
