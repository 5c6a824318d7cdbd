package br.com.pelratro.player

import androidx.activity.ComponentActivity

object OrbitaPlayerLauncher {
    /** Opens PlayerActivity on a finished download, which reads it from the offline cache. */
    fun playOffline(activity: ComponentActivity, item: OrbitaOffline.Item?) {
        item ?: return
        PlayDownloadAction(activity, item.download, item)()
    }
}
