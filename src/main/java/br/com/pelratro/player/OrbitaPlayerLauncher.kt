package br.com.pelratro.player

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity

/** Starts PlayerActivity for a catalogue entry with the extras it reads, or on a finished download. */
internal object OrbitaPlayerLauncher {
    fun play(context: Context, entry: M3uEntry, kind: MediaKind, epgUrl: String = "", startOver: Boolean = false) {
        context.startActivity(
            Intent(context, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_URL, entry.url)
                .putExtra(PlayerActivity.EXTRA_TITLE, entry.name)
                .putExtra(PlayerActivity.EXTRA_GROUP, entry.group)
                .putExtra(PlayerActivity.EXTRA_KIND, kind.name)
                .putExtra(PlayerActivity.EXTRA_TVG_ID, entry.tvgId)
                .putExtra(PlayerActivity.EXTRA_DESCRIPTION, entry.description)
                // Only a live channel has a guide to show.
                .putExtra(PlayerActivity.EXTRA_EPG_URL, if (kind == MediaKind.LIVE) epgUrl else "")
                .putExtra(PlayerActivity.EXTRA_START_OVER, startOver),
        )
    }

    /** Opens PlayerActivity on a finished download, which reads it from the offline cache. */
    fun playOffline(activity: ComponentActivity, item: OrbitaOffline.Item?) {
        item ?: return
        PlayDownloadAction(activity, item.download, item)()
    }
}
