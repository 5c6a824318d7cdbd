/*
 * Renders one card in the offline downloads list. It takes the item at the given index, maps its
 * Media3 download state to a Portuguese status label and masks the title by profile and adult
 * checks. It shows size and percent, plus a progress bar, speed and remaining time while
 * downloading. It offers one action that depends on the state, plus delete. The speeds, access,
 * permittedIds, message and confirmDelete states come from the caller; this class reads the first
 * three and passes the last two to the action helpers.
 */
package br.com.pelratro.player

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.offline.Download

class DownloadItemContent(
    private val items: List<OrbitaOffline.Item>,
    private val activity: ComponentActivity,
    private val speeds: SnapshotStateMap<String, OrbitaDownloadSpeed.Sample>,
    private val access: MutableState<OrbitaSessionContract.ProfileAccess>,
    private val permittedIds: MutableState<Set<String>>,
    private val message: MutableState<String>,
    private val confirmDelete: MutableState<OrbitaOffline.Item?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        val download = item.download
        // Checked by title with an empty second argument; the result both masks the title and
        // gates the play button.
        val permitted = ParentalControl.permittedByProfile(activity, item.title, "")
        val label = when (download.state) {
            Download.STATE_COMPLETED -> "Concluído"
            Download.STATE_DOWNLOADING -> "Baixando"
            Download.STATE_FAILED -> "Falhou"
            Download.STATE_QUEUED -> "Aguardando rede ou fila"
            Download.STATE_REMOVING -> "Excluindo"
            // Only the low-space stop reason gets its own text; every other stop reason reads just
            // "Pausado". The else branch covers STATE_RESTARTING and any unknown value.
            Download.STATE_STOPPED -> { if (download.stopReason == OrbitaOffline.STOP_LOW_SPACE) "Pausado: pouco armazenamento" else "Pausado" }
            else -> "Preparando"
        }
        Column(
            Modifier
                .fillMaxWidth()
                .background(DlSurface, RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(
                when {
                    !permitted -> "Conteúdo restrito ao perfil"
                    ParentalControl.isAdult(item.title, "") && !ParentalControl.unlocked() -> "Conteúdo protegido (+18)"
                    else -> item.title
                },
                color = Color.White,
                fontSize = 15.sp
            )
            Text("${item.kind.name} • $label", color = DlMint, fontSize = 12.sp)
            // Media3 reports a negative percentDownloaded when progress is unknown, so the bar is
            // drawn only for known values. They are scaled from 0..100 to 0..1, e.g. 42.5 becomes
            // 0.425.
            if (download.state == Download.STATE_DOWNLOADING && download.percentDownloaded >= 0f)
                LinearProgressIndicator(progress = { download.percentDownloaded / 100f }, modifier = Modifier.fillMaxWidth())
            // "%.0f%%" rounds to a whole percent in the default locale, e.g. 42.4 shows "42%";
            // negative values show the unavailable text instead.
            Text(
                "${OrbitaDownloadSpeed.sizeLabel(download.bytesDownloaded)} • ${if (download.percentDownloaded >= 0f) "%.0f%%".format(download.percentDownloaded) else "Progresso indisponível"}",
                color = Color.LightGray,
                fontSize = 11.sp
            )
            if (download.state == Download.STATE_DOWNLOADING) {
                // A missing speed sample for this id falls back to 0.0. When remaining returns
                // null, the let yields null and orEmpty drops the suffix.
                val speedValue = speeds[item.id]?.bytesPerSecond ?: 0.0
                val remaining = OrbitaDownloadSpeed.remaining(
                    speedValue,
                    download.bytesDownloaded,
                    download.contentLength,
                    download.percentDownloaded
                )
                Text(
                    "Velocidade: ${OrbitaDownloadSpeed.label(speedValue)}${remaining?.let { " • $it" }.orEmpty()}",
                    color = Color.LightGray,
                    fontSize = 11.sp
                )
            }
            // Each helper is called during composition and returns the click lambda. At most one
            // state action appears, and REMOVING or other states show only the delete button.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                when {
                    // Playing a completed item needs session access, profile permission and
                    // membership in permittedIds.
                    download.state == Download.STATE_COMPLETED -> TextButton(
                        onClick = playDownload(activity, download, item),
                        enabled = (access.value.allowed
                            && permitted
                            && item.id in permittedIds.value)
                    ) { downloadActionLabel(item, access, permittedIds) }
                    // Retry and resume need only permittedIds membership, while pause has no gate
                    // at all.
                    download.state == Download.STATE_FAILED -> TextButton(
                        onClick = retryDownload(activity, item, message),
                        enabled = item.id in permittedIds.value
                    ) { Text("Nova tentativa") }
                    download.state == Download.STATE_STOPPED -> TextButton(
                        onClick = resumeDownload(activity, item, message),
                        enabled = item.id in permittedIds.value
                    ) { Text("Retomar") }
                    download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_QUEUED -> TextButton(
                        onClick = pauseDownload(activity, item)
                    ) { Text("Pausar") }
                }
                // Delete is always offered; it hands the item to confirmDelete through the helper
                // rather than deleting here.
                TextButton(onClick = confirmDeleteAction(item, confirmDelete)) { Text("Excluir") }
            }
        }
    }
}
