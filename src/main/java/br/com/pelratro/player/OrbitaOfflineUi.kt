/*
 * Renders a download manager screen that polls offline items and lets the user control each one. A
 * single LaunchedEffect loop refreshes several state holders every 1.2 s. It reloads items off the
 * main thread, derives per-item speed samples from byte counts, refreshes the access decision and
 * the playable ids, and reads storage every fifth pass. The composition reads those holders to
 * draw one card per item. Switches persist preferences through OrbitaOffline setters at once. Card
 * buttons call pause, resume, recreate or remove by item id, and removal waits for a confirmation
 * dialog driven by removeId.
 */
package br.com.pelratro.player

import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.offline.Download
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Background shared by the root column and the theme's background slot.
 */
private val DlBg = Color(0xFF090D16)

internal val DlMint = Color(0xFFA3F2DC)

internal val DlSurface = Color(0xFF151E2C)

/**
 * Download management page. It shows one card per video with progress,
 * speed, and the Wi-Fi policy.
 */
@Composable
fun DownloadsPage(activity: ComponentActivity, standalone: Boolean = false, onBack: () -> Unit = { activity.finish() }) {
  // Replaced wholesale on every poll; the speed pass reads this list before it is overwritten, so
  // it always sees the previous pass's items.
  var downloads by remember { mutableStateOf(emptyList<OrbitaOffline.Item>()) }
  var wifiEnabled by remember { mutableStateOf(OrbitaOffline.wifiOnly(activity)) }
  var parallelEnabled by remember { mutableStateOf(OrbitaOffline.allowTwoSimultaneous(activity)) }
  var hlsFastEnabled by remember { mutableStateOf(OrbitaOffline.fastHls(activity)) }
  // Keyed by item id; only ids that were downloading in the previous list keep an entry after each
  // pass.
  val speedByItem = remember { mutableStateMapOf<String, OrbitaDownloadSpeed.Sample>() }
  // Empty means no banner, because the banner is drawn only when the text is not blank.
  var statusMessage by remember { mutableStateOf("") }
  // Stays null until the first storage query returns, and the storage lines are hidden until then.
  val availableStorage = remember { mutableStateOf<OrbitaOffline.StorageInfo?>(null) }
  // A non-null id opens the removal dialog for that item.
  var removeId by remember { mutableStateOf<String?>(null) }
  // Starts as not allowed with a placeholder reason, so Resume and Fix show that reason and refuse
  // to act until the first real decision arrives.
  val downloadAccess = remember { mutableStateOf(OrbitaOfflineAccess.Decision(false, "Consultando validade...")) }
  // Only ids in this set get an enabled Play button.
  var permittedIds by remember { mutableStateOf(emptySet<String>()) }
  // The 5-slot cap is global, so the slots count every profile's downloads.
  var occupied by remember { mutableStateOf(0) }

  // Atualiza a lista a cada 1,2 s; o espaço livre é consultado a cada cinco passadas.
  LaunchedEffect(Unit) {
    // Starting at 0 makes the storage query run on the first pass, then on passes 5, 10 and so on.
    var tick = 0
    while (true) {
      val next = withContext(Dispatchers.IO) { OrbitaOffline.items(activity) }
      occupied = next.count { it.download.state != Download.STATE_FAILED }
      val now = SystemClock.elapsedRealtime()
      val activeIds = mutableSetOf<String>()
      // Iterates the list just read, so a download gets its first sample on the pass where it
      // appears as downloading.
      for (item in next) {
        if (item.download.state == Download.STATE_DOWNLOADING) {
          activeIds.add(item.id)
          // The prior sample (null for a new item) is combined with the current byte count and a
          // monotonic timestamp, so wall-clock changes don't distort the rate.
          val sample = OrbitaDownloadSpeed.update(speedByItem[item.id], item.download.bytesDownloaded, now)
          speedByItem[item.id] = sample
        }
      }
      // Keys are copied with toList before removal so the map is not changed while its key set is
      // being read.
      speedByItem.keys.toList().filter { it !in activeIds }.forEach { speedByItem.remove(it) }
      // The profile is read on every pass, so switching to a kids profile filters the list from
      // the next pass on.
      val kids = Profiles.active(activity).audience == ProfileAudience.INFANTIL
      downloads = if (kids) withContext(Dispatchers.IO) { OrbitaOffline.filterForActiveProfile(activity, next) } else next
      // Post-increment compares the old value: pass 0 queries, passes 1 to 4 skip, pass 5 queries
      // again.
      if (tick++ % 5 == 0) {
        availableStorage.value = withContext(Dispatchers.IO) { OrbitaOffline.storageInfo(activity) }
      }
      downloadAccess.value = withContext(Dispatchers.IO) { OrbitaOfflineAccess.decision(activity) }
      // Computed from the list just assigned, so playability matches the cards drawn this pass.
      permittedIds = withContext(Dispatchers.IO) { OrbitaOffline.permittedIds(activity, downloads) }
      // The loop ends only when the effect leaves composition and its coroutine is cancelled at
      // this suspension point.
      delay(1200)
    }
  }

  val windowSize = orbitaWindowSize()
  if (standalone) {
    // Back is intercepted only in standalone mode; embedded use leaves back handling to the host.
    BackHandler { onBack() }
  }
  val windowColors = darkColorScheme(
    primary = DlMint,
    background = DlBg,
    surface = DlSurface
  )
  MaterialTheme(colorScheme = windowColors) {
    // System bar insets are added only when standalone, then horizontal padding follows the window
    // size.
    val rootModifier = Modifier
      .fillMaxSize()
      .background(DlBg)
      .then(if (standalone) Modifier.statusBarsPadding().navigationBarsPadding() else Modifier)
      .padding(windowSize.horizontalPadding)
    Column(rootModifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        if (standalone) TextButton(onClick = onBack) { Text("Voltar") }
        Text("Downloads", fontSize = 22.sp, color = Color.White)
      }
      // Failed items don't count as occupied. For example, 3 completed, 1 paused and 1 failed
      // shows "4/5".
      Text("$occupied/${OfflineSecurityRules.MAX_ITEMS} vagas ocupadas • armazenados somente no aplicativo.", fontSize = 12.sp, color = Color.LightGray)
      val storage = availableStorage.value
      if (storage != null) {
        Text("Espaço livre: ${OrbitaDownloadSpeed.sizeLabel(storage.freeBytes)} • Cache offline: ${OrbitaDownloadSpeed.sizeLabel(storage.cacheBytes)}", fontSize = 12.sp, color = Color.LightGray)
        if (storage.freeBytes < OrbitaOffline.MIN_FREE_BYTES) {
          Text("Pouco armazenamento: novos downloads e retomadas estão bloqueados até liberar 600 MB.", color = Color(0xFFFFC9A0), fontSize = 12.sp)
        }
      }
      // Both the prefix symbol and the colour follow the same allowed flag.
      Text((if (downloadAccess.value.allowed) "✓ " else "⚠ ") + downloadAccess.value.reason, color = if (downloadAccess.value.allowed) DlMint else Color(0xFFFFC9A0), fontSize = 12.sp)

      Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Apenas Wi-Fi", modifier = Modifier.weight(1f), color = Color.White)
        // The switch flips local state and persists it immediately; the polling loop never
        // re-reads this preference.
        Switch(checked = wifiEnabled, onCheckedChange = {
          wifiEnabled = it
          OrbitaOffline.setWifiOnly(activity, it)
        })
      }
      Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
          Text("Modo rápido HLS (até 6 segmentos)", color = Color.White, fontSize = 13.sp)
          Text("Acelera vídeos HLS quando o servidor permite. Desative se a origem limitar conexões. MP4 não muda.", color = Color.LightGray, fontSize = 11.sp)
        }
        Switch(checked = hlsFastEnabled, onCheckedChange = {
          hlsFastEnabled = it
          OrbitaOffline.setFastHls(activity, it)
        })
      }
      Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
          Text("Baixar até 2 vídeos ao mesmo tempo", color = Color.White, fontSize = 13.sp)
          Text("Desativado: prioriza o vídeo atual. Segmentos HLS continuam paralelos.", color = Color.LightGray, fontSize = 11.sp)
        }
        Switch(checked = parallelEnabled, onCheckedChange = {
          parallelEnabled = it
          OrbitaOffline.setAllowTwoSimultaneous(activity, it)
        })
      }
      if (statusMessage.isNotBlank()) Text(statusMessage, color = DlMint, fontSize = 12.sp)

      if (downloads.isEmpty()) {
        Text("Nenhum download ainda. Abra um filme ou episódio e selecione Baixar offline.", color = Color.LightGray)
      } else {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(9.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
          // Keying by id keeps each card's remembered state attached to its item when the list
          // reorders or shrinks.
          items(downloads, key = { it.id }) { item ->
            // Vira true quando o item sai da composição: impede que
            // pause/resume toquem um item já desalocado.
            val actionDisposed = remember { mutableStateOf(false) }
            // Runs once per item entering composition; onDispose marks the card gone so later
            // clicks on it return early.
            androidx.compose.runtime.DisposableEffect(Unit) {
              onDispose { actionDisposed.value = true }
            }
            // This label selects the tint, the speed and ETA display, and the button set. Labels
            // not matched below get white text and only the Remove button.
            val statusName = OrbitaOffline.state(item.download)
            val titleLabel = OrbitaOfflinePresentation.displayTitle(item.id, activity)
            val progressPct = OrbitaDownload.percent(item.download)
            val sizeLabel = OrbitaDownload.sizeLabel(item.download)
            val statusTint = when (statusName) {
              "Concluído" -> DlMint
              "Falhou" -> Color(0xFFFF7A7A)
              "Baixando" -> Color.White
              "Pausado" -> Color(0xFFFFC20A)
              else -> Color.White
            }
            val speed = speedByItem[item.id]
            // Speed and ETA are shown only while downloading; otherwise the labels are null and
            // their rows are skipped.
            val speedLabel = if (statusName == "Baixando") OrbitaDownloadSpeed.format(speed) else null
            val etaLabel = if (statusName == "Baixando") OrbitaDownloadSpeed.formatEta(item.download, speed) else null
            // Snapshot of the decision at composition time. The click handlers use it, and it
            // refreshes when the next poll triggers recomposition.
            val downloadAccessNow = downloadAccess.value
            // Play stays disabled until the poll reports this id as permitted.
            val playable = item.id in permittedIds
            Column(Modifier.fillMaxWidth().background(DlSurface, RoundedCornerShape(8.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
              Text(titleLabel, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, color = Color.White)
              // For example, "Baixando · 42% · <size>", or without the size part when sizeLabel is
              // blank.
              Text(if (sizeLabel.isNotBlank()) "$statusName · $progressPct% · $sizeLabel" else "$statusName · $progressPct%", color = statusTint, fontSize = 12.sp)
              if (speedLabel != null) Text(speedLabel, color = Color(0xFF85FF94), fontSize = 11.sp)
              if (etaLabel != null) Text(etaLabel, color = DlMint, fontSize = 11.sp)
              // A percent of 42 becomes 0.42 for the indicator.
              LinearProgressIndicator(progress = { progressPct / 100f }, modifier = Modifier.fillMaxWidth())
              Row(verticalAlignment = Alignment.CenterVertically) {
                when (statusName) {
                  "Concluído" -> {
                    // Playback is given completedItem, while the card heading uses displayTitle.
                    Button(onClick = { OrbitaPlayerLauncher.playOffline(activity, OrbitaOfflinePresentation.completedItem(item.id, activity)) }, enabled = playable, modifier = Modifier.weight(1f)) {
                      Text("Reproduzir")
                    }
                  }
                  "Baixando", "Aguardando" -> {
                    // Pausing does not consult the access decision; only resume and fix are gated.
                    Button(onClick = {
                      if (actionDisposed.value) return@Button
                      OrbitaOffline.pause(activity, item.id)
                    }, modifier = Modifier.weight(1f)) { Text("Pausar") }
                  }
                  "Pausado" -> {
                    Button(onClick = {
                      if (actionDisposed.value) return@Button
                      if (!downloadAccessNow.allowed) {
                        // When access is refused, the reason goes to the banner and nothing is
                        // resumed; the button label shows the same reason.
                        statusMessage = downloadAccessNow.reason
                      } else {
                        OrbitaOffline.resume(activity, item.id)
                        statusMessage = ""
                      }
                    }, modifier = Modifier.weight(1f)) {
                      Text(if (downloadAccessNow.allowed) "Retomar" else downloadAccessNow.reason)
                    }
                  }
                  "Falhou" -> {
                    Button(onClick = {
                      if (actionDisposed.value) return@Button
                      if (!downloadAccessNow.allowed) {
                        statusMessage = downloadAccessNow.reason
                      } else {
                        // The boolean result of recreate selects which of the two messages the
                        // banner shows.
                        val fixed = OrbitaOffline.recreate(activity, item.id)
                        statusMessage = if (fixed) "Download reiniciado. Se falhar de novo, atualize a página em Filmes e reentre na playlist." else "Não foi possível reiniciar pelo cache. Reentre na playlist para gerar uma nova URL."
                      }
                    }, modifier = Modifier.weight(1f)) {
                      Text(if (downloadAccessNow.allowed) "Corrigir" else downloadAccessNow.reason)
                    }
                  }
                }
                // Offered in every state. It only records the id, and deletion happens on
                // confirmation.
                TextButton(onClick = { removeId = item.id }) {
                  Text("Remover", color = Color(0xFFFF7A7A))
                }
              }
            }
          }
        }
      }
    }
    // Dismissing by tapping outside or pressing Cancel clears the id without deleting anything.
    if (removeId != null) {
      AlertDialog(
        onDismissRequest = { removeId = null },
        confirmButton = {
          TextButton(onClick = {
            removeId?.let { OrbitaOffline.remove(activity, it) }
            removeId = null
          }) { Text("Remover") }
        },
        dismissButton = { TextButton(onClick = { removeId = null }) { Text("Cancelar") } },
        title = { Text("Remover download?") },
        text = { Text("O vídeo será apagado do armazenamento do aplicativo.") }
      )
    }
  }
}
