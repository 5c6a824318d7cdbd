/*
 * Shows live channels twenty at a time with programme data from an XMLTV source, plays a chosen
 * channel in a small inline player, and can hand it to PlayerActivity full screen. TvGuideScreen
 * loads a page of playlist rows off the main thread, filters them by the parental profile and
 * shows them at once, then fills in programmes through XmlTvGuide.lookupMany. A two-minute timer
 * and the Atualizar button both rerun that load by bumping refreshToken. The row content, the PIN
 * dialog and the inline player share the selectedLine, pendingAdult and clock holders.
 * CompactChannelPlayer builds one ExoPlayer per stream url and releases it when it leaves the
 * composition.
 */
package br.com.pelratro.player

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val guideBackground = Color(0xFF0A111A)
internal val guidePanel = Color(0xFF182536)
internal val guideMint = Color(0xFFA3F2DC)

@Composable
fun TvGuideScreen(
    epgUrl: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    var offset by remember { mutableIntStateOf(0) }
    var refreshToken by remember { mutableIntStateOf(0) }
    var forceNextGuideRefresh by remember { mutableStateOf(false) }
    var lines by remember { mutableStateOf<List<TvGuideLine>>(emptyList()) }
    var total by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var loadingGuide by remember { mutableStateOf(false) }
    var epgError by remember { mutableStateOf<String?>(null) }
    // A row's click sets both: the line it chose, and pendingAdult while that line waits for the PIN.
    val selectedLine = remember { mutableStateOf<TvGuideLine?>(null) }
    var selected by selectedLine
    val pendingAdult = remember { mutableStateOf(false) }
    val clock = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var nowTick by clock
    // Built once per screen rather than on every recomposition, and handed to the row content for
    // 24-hour times.
    val formatter = remember { SimpleDateFormat("HH:mm", Locale("pt", "BR")) }

    // Every two minutes, update the clock and reload the current page.
    LaunchedEffect(epgUrl) {
        while (true) {
            delay(120_000)
            nowTick = System.currentTimeMillis()
            refreshToken++
        }
    }
    // A change to any key cancels a load still running and starts a new one. The catches below
    // rethrow CancellationException so a cancelled load is not reported as an error.
    LaunchedEffect(offset, refreshToken, epgUrl) {
        loading = true
        epgError = null
        // The flag is read and cleared before the load. Only the load started by Atualizar forces
        // a refresh; timer ticks and page changes do not.
        val forceRefresh = forceNextGuideRefresh
        forceNextGuideRefresh = false
        try {
            val page = withContext(Dispatchers.IO) {
                loadTvGuidePage(context, offset)
            }
            total = page.total
            val baseChannels = page.rows
                .map(MediaRow::entry)
                .filter { ParentalControl.permittedByProfile(context, it) }
            // Channels appear at once with no programme, and loading drops before the XMLTV
            // lookup. The list is usable while the guide is still fetched.
            lines = baseChannels.map { TvGuideLine(it, null) }
            loading = false

            if (epgUrl.isBlank() || baseChannels.isEmpty()) {
                loadingGuide = false
            } else {
                loadingGuide = true
                try {
                    val programs = XmlTvGuide.lookupMany(
                        epgUrl = epgUrl,
                        channels = baseChannels.map { it.tvgId to it.name },
                        forceRefresh = forceRefresh,
                    )
                    // zip pairs channels and programmes by position and stops at the shorter list.
                    // lookupMany's result order must match the channels list passed in.
                    lines = baseChannels.zip(programs) { channel, program -> TvGuideLine(channel, program) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // This keeps the programme-less lines set above, so the channels stay
                    // playable.
                    epgError = "Não foi possível carregar a programação. Os canais continuam disponíveis."
                } finally {
                    loadingGuide = false
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            epgError = "Não foi possível consultar os canais."
            // A failed page load clears the list; the empty-state text below then shows.
            lines = emptyList()
        } finally {
            // This also covers the error path, where the early reset above never ran.
            loading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.92f)
            .background(guideBackground)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("Guia de programação", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                Text("TV ao vivo  •  Agora e a seguir", color = guideMint, fontSize = 12.sp)
            }
            TextButton(onClick = onClose) { Text("Fechar", color = Color.White) }
        }
        Spacer(Modifier.height(8.dp))

        if (epgUrl.isBlank()) {
            Text("EPG não configurado: informe a fonte XMLTV em Conta › Configurações › EPG.", color = Color.LightGray, fontSize = 12.sp)
        } else {
            Text("A programação vem do provedor e pode estar incompleta.", color = Color.LightGray, fontSize = 11.sp)
        }

        // The inline player appears only once a channel is selected and no PIN is pending. It
        // stays hidden until ParentalPinDialog grants access.
        selected?.channel?.takeUnless { pendingAdult.value }?.let { channel ->
            Spacer(Modifier.height(10.dp))
            CompactChannelPlayer(
                entry = channel,
                onClose = { selected = null },
                onFullscreen = {
                    selected = null
                    context.startActivity(
                        Intent(context, PlayerActivity::class.java).apply {
                            putExtra("orbita.stream.url", channel.url)
                            putExtra("orbita.stream.kind", "LIVE")
                            putExtra("orbita.stream.title", channel.name)
                            putExtra("orbita.stream.group", channel.group)
                            putExtra("orbita.stream.tvgId", channel.tvgId)
                            putExtra("orbita.stream.epgUrl", epgUrl)
                        },
                    )
                },
            )
        }

        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The displayed range is made from offset and total. For example, offset 20 with total
            // 45 shows "21–40 de 45", offset 40 shows "41–45 de 45", and total 0 shows "0–0 de 0".
            Text(
                "${if (total == 0) 0 else offset + 1}–${minOf(offset + 20, total)} de $total canais",
                color = Color.LightGray,
                fontSize = 12.sp,
            )
            OutlinedButton(
                onClick = {
                    forceNextGuideRefresh = true
                    nowTick = System.currentTimeMillis()
                    refreshToken++
                },
                enabled = !loading && !loadingGuide && epgUrl.isNotBlank(),
                border = BorderStroke(1.dp, guideMint.copy(alpha = 0.50f)),
            ) { Text("Atualizar", fontSize = 12.sp) }
        }
        if (loading || loadingGuide) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = guideMint)
            if (loadingGuide) {
                Text("Consultando XMLTV sem recarregar a playlist...", color = Color.LightGray, fontSize = 11.sp)
            }
        }
        epgError?.let { Text(it, color = Color(0xFFFFBDAA), fontSize = 11.sp) }

        Spacer(Modifier.height(6.dp))
        // Rebuilt only when lines change. The state holders themselves are passed, not their
        // values, so the kept object refers to the same state that row clicks, the dialog and
        // clock ticks change.
        val rows = remember(lines) { TvGuideItemContent(lines, context, pendingAdult, selectedLine, formatter, clock) }
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // No key: a list may carry the same stream url in two groups, and a duplicate key
            // would throw.
            items(lines.size) { index -> with(rows) { Content(index) } }
            // The empty message waits for loading to end, so it does not flash while a page is
            // still loading.
            if (lines.isEmpty() && !loading) {
                item {
                    Text("Nenhum canal encontrado para esta página.", color = Color.LightGray, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            OutlinedButton(
                onClick = {
                    selected = null
                    offset = (offset - 20).coerceAtLeast(0)
                },
                enabled = offset > 0,
            ) { Text("‹ Anteriores") }
            OutlinedButton(
                onClick = {
                    selected = null
                    offset += 20
                },
                enabled = offset + 20 < total,
            ) { Text("Próximos ›") }
        }
    }

    // Granting only clears pendingAdult, which lets the selected channel play. Cancelling also
    // drops the selection.
    if (pendingAdult.value) {
        ParentalPinDialog(
            context = context,
            onGranted = { pendingAdult.value = false },
            onCancel = {
                selected = null
                pendingAdult.value = false
            },
        )
    }
}

@Composable
private fun CompactChannelPlayer(
    entry: M3uEntry,
    onClose: () -> Unit,
    onFullscreen: () -> Unit,
) {
    val context = LocalContext.current
    val landscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Keyed on the url, so a new channel builds a new player. The DisposableEffect below, keyed
    // the same way, releases the old one.
    val player = remember(entry.url) { ExoPlayer.Builder(context).build() }
    DisposableEffect(player, entry.url) {
        player.setMediaItem(
            MediaItem.Builder()
                .setUri(entry.url)
                .apply {
                    // The query string is dropped before the extension test. "…/live.m3u8?token=1"
                    // is still marked HLS; other urls are left for the player to detect.
                    val plainUrl = entry.url.substringBefore('?')
                    if (plainUrl.endsWith(".m3u8", ignoreCase = true)) {
                        setMimeType(MimeTypes.APPLICATION_M3U8)
                    }
                }
                .build(),
        )
        player.prepare()
        player.playWhenReady = true
        onDispose { player.release() }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(guidePanel, RoundedCornerShape(12.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AndroidView(
            factory = { viewContext -> PlayerView(viewContext).apply { this.player = player } },
            modifier = Modifier
                .fillMaxWidth()
                .height(if (landscape) 154.dp else 216.dp),
            update = { it.player = player },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                entry.name,
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onFullscreen) { Text("Tela cheia", fontSize = 11.sp) }
            TextButton(onClick = onClose) { Text("Fechar player", fontSize = 11.sp) }
        }
    }
}

/**
 * Entries the profile does not permit are dropped silently, and neither callback runs. Adult
 * entries go to onLocked until ParentalControl reports unlocked. Everything else, including adult
 * entries once unlocked, goes to onOpen.
 */
internal fun openChannel(
    context: Context,
    onLocked: (M3uEntry) -> Unit,
    onOpen: (M3uEntry) -> Unit,
    entry: M3uEntry,
) {
    if (!ParentalControl.permittedByProfile(context, entry)) return
    if (ParentalControl.isAdult(entry) && !ParentalControl.unlocked()) {
        onLocked(entry)
        return
    }
    onOpen(entry)
}
