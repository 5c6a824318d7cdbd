/*
 * Opens the player screen for a downloaded item, passing its URL, offline id, title and kind as
 * extras. For a child audience profile, it also looks up the stored playlist entry by that URL and
 * uses the entry's name, group and description.
 */
package br.com.pelratro.player

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.media3.exoplayer.offline.Download

internal class PlayDownloadAction(
    private val activity: ComponentActivity,
    private val download: Download,
    private val item: OrbitaOffline.Item
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(activity, PlayerActivity::class.java)
                .putExtra("orbita.stream.url", download.request.uri.toString())
                .putExtra("orbita.stream.offlineId", item.id)
                .putExtra("orbita.stream.title", item.title)
                .putExtra("orbita.stream.kind", item.kind.name)
                .also { intent ->
                    if (Profiles.active(activity).audience == ProfileAudience.INFANTIL) {
                        M3uStorage(activity).use { storage ->
                            val entry = storage.entryByUrl(download.request.uri.toString()) ?: return@also
                            // Same key as before, so the entry name replaces the item title.
                            intent.putExtra("orbita.stream.title", entry.name)
                            intent.putExtra("orbita.stream.group", entry.group)
                            intent.putExtra("orbita.stream.description", entry.description)
                        }
                    }
                }
        )
    }
}
