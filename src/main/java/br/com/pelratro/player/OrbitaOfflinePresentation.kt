package br.com.pelratro.player

import android.content.Context
import androidx.media3.exoplayer.offline.Download

object OrbitaOfflinePresentation {
    private fun item(id: String, context: Context): OrbitaOffline.Item? =
        runCatching { OrbitaOffline.all(context).firstOrNull { it.id == id } }.getOrNull()

    /** The card heading: the stored title, masked for a restricting profile and for locked +18 titles. */
    fun displayTitle(id: String, context: Context): String {
        val title = item(id, context)?.title ?: return "Vídeo offline"
        return when {
            !ParentalControl.permittedByProfile(context, title, "") -> "Conteúdo restrito ao perfil"
            ParentalControl.isAdult(title, "") && !ParentalControl.unlocked() -> "Conteúdo protegido (+18)"
            else -> title
        }
    }

    /** What the player is given for a download: the finished item, or null when it is not (or no longer) complete. */
    fun completedItem(id: String, context: Context): OrbitaOffline.Item? =
        item(id, context)?.takeIf { it.download.state == Download.STATE_COMPLETED }
}
