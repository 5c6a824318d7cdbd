/*
 * Renders a diagnostics screen that collects a local snapshot on entry and shows its fields as
 * labelled cards. It also lets the user rescan, copy the report to the clipboard, run a network
 * measurement and share the report. Snapshot collection and the network probe both run on
 * Dispatchers.IO inside coroutines and write their results back into Compose state, which drives
 * the progress bar, button enablement and result text. The copy and share actions read the current
 * snapshot, so they do nothing until a scan has produced one.
 */
package br.com.pelratro.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val diagMint = Color(0xFFA3F2DC)
private val diagInk = Color(0xFF151E2C)

@Composable
fun OrbitaDiagnosticPage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first collection finishes; the cards, copy and share all depend on it
    // being set.
    var snapshot by remember { mutableStateOf<OrbitaDiagnosticSnapshot?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    var connectionResult by remember { mutableStateOf("") }
    var probing by remember { mutableStateOf(false) }

    // The finally block clears scanning even when collect throws, so the rescan button re-enables;
    // the exception itself is not caught here and reaches whichever coroutine called scan.
    suspend fun scan() {
        scanning = true
        try {
            snapshot = withContext(Dispatchers.IO) { OrbitaDiagnostics.collect(context) }
        } finally {
            scanning = false
        }
    }

    // Keyed on Unit, so the scan starts once when the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { scan() }

    Text("Diagnóstico do ÓRBITA", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text(
        "Informações locais para identificar problemas sem divulgar dados de acesso.",
        color = Color(0xFF96A6B9),
        fontSize = 12.sp,
    )
    Spacer(Modifier.height(13.dp))

    // Shown for both the initial scan and manual rescans.
    if (scanning) {
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = diagMint)
    }

    // During a rescan the previous snapshot stays visible, because scan only replaces it when
    // collect returns.
    snapshot?.let { value ->
        val rows = listOf(
            "Conexão" to value.network,
            "Biblioteca" to value.catalog,
            "Espaço livre" to value.freeSpace,
            "Cache" to value.cachedImages,
            "Downloads" to value.downloads,
            "Última falha de canal" to value.lastHttpError,
        )
        // The list order is the display order, and each label/value pair becomes one card.
        for ((label, cardValue) in rows) {
            // The first padding sits outside the dark background and spaces the cards apart; the
            // second padding is the inner spacing.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 9.dp)
                    .background(diagInk, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                Text(label, color = diagMint, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(cardValue, color = Color.White, fontSize = 12.sp)
            }
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        // Disabled while scanning, so two scans cannot overlap from this button.
        OutlinedButton(
            onClick = { scope.launch { scan() } },
            enabled = !scanning,
            border = BorderStroke(1.dp, diagMint),
            content = OrbitaDiagnosticPageLabels.checkAgainLabel,
        )
        OutlinedButton(
            onClick = {
                val value = snapshot ?: return@OutlinedButton
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(
                        "Diagnóstico ÓRBITA",
                        value.shareableReport("1.6.25-rc1"),
                    )
                )
                copied = true
            },
            enabled = snapshot != null,
            border = BorderStroke(1.dp, diagMint),
        ) {
            // The label switches after the first successful copy.
            Text(if (copied) "✓ Copiado" else "Copiar relatório", color = diagMint)
        }
    }

    OutlinedButton(
        onClick = {
            scope.launch {
                probing = true
                try {
                    // The measured text replaces any earlier result; on an exception the fixed
                    // message is shown instead. The finally block re-enables the button in both
                    // cases.
                    connectionResult = withContext(Dispatchers.IO) {
                        OrbitaNetworkQuality.measure(context)
                    }
                } catch (error: Exception) {
                    connectionResult = "Teste indisponível."
                } finally {
                    probing = false
                }
            }
        },
        enabled = !probing,
    ) { Text(if (probing) "Verificando rede..." else "Testar conexão (até 512 KiB de amostra)", color = diagMint) }

    // Stays hidden until a probe has produced a result.
    if (connectionResult.isNotBlank()) {
        Text(connectionResult, color = Color.White, fontSize = 12.sp)
    }

    OutlinedButton(
        onClick = {
            val value = snapshot ?: return@OutlinedButton
            val text = value.shareableReport("1.6.25-rc1") + if (connectionResult.isBlank()) "" else "\n$connectionResult"
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            context.startActivity(Intent.createChooser(share, "Enviar diagnóstico ao suporte"))
        },
        enabled = snapshot != null && !probing,
        content = OrbitaDiagnosticPageLabels.shareReportLabel,
    )

    Text(
        "Este diagnóstico não testa o vídeo na origem e não garante que todos os canais estejam disponíveis. A aba Diagnóstico da playlist permite consultar o servidor separadamente.",
        color = Color(0xFF96A6B9),
        fontSize = 11.sp,
        lineHeight = 17.sp,
    )
}
