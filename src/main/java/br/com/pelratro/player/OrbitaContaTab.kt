package br.com.pelratro.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val contaWhite = Color(0xFFF4F6FB)
private val contaQuiet = Color(0xFF96A6B9)
private val contaMint = Color(0xFFA3F2DC)
private val buttons = MainActivityLabels

/**
 * Tab 4 (Conta): the installed list with its validity, the active profile, the ways into
 * settings (route "" is the menu, "xc" the XC check), profiles and downloads, and the list
 * manager. onReload re-reads the catalogue after a refresh; onClearLibrary is the
 * host's clearLibrary(...) followed by its return to the welcome screen.
 */
@Composable
internal fun OrbitaContaTab(
    revision: Int,
    showManager: MutableState<Boolean>,
    onSettings: (String) -> Unit,
    onProfiles: () -> Unit,
    onDownloads: () -> Unit,
    onReload: () -> Unit,
    onClearLibrary: suspend () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var snapshot by remember { mutableStateOf<Triple<CatalogSummary, Int, Pair<Int, Int>>?>(null) }
    var validity by remember { mutableStateOf("Consultando validade...") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    LaunchedEffect(revision) {
        val loaded = withContext(Dispatchers.IO) { loadSnapshot(context) }
        snapshot = loaded
        validity = withContext(Dispatchers.IO) { lookupPlaylistValidity(context, loaded) }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Conta", color = contaWhite, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        snapshot?.let { (summary, seriesCount, stats) ->
            Text(summary.label.ifBlank { "Lista instalada" }, color = contaWhite, fontWeight = FontWeight.SemiBold)
            Text("${summary.live} canais • ${summary.films} filmes • $seriesCount séries", color = contaQuiet, fontSize = 13.sp)
            Text("${stats.first} favoritos • ${stats.second} assistidos neste perfil", color = contaQuiet, fontSize = 13.sp)
        }
        Text("Validade da lista: $validity", color = contaWhite, fontSize = 13.sp)
        TextButton(onClick = { onSettings("xc") }, content = buttons.xcConnectionsLabel)
        HorizontalDivider(color = Color(0xFF2B3547))
        Text("Perfil ativo: ${Profiles.active(context).name}", color = contaWhite)
        TextButton(onClick = onProfiles, content = buttons.profilesLabel)
        TextButton(onClick = onDownloads, content = buttons.downloadsLabel)
        Button(
            onClick = { onSettings("") },
            colors = ButtonDefaults.buttonColors(containerColor = contaMint, contentColor = Color(0xFF092A22)),
        ) { Text("Configurações") }
        OutlinedButton(onClick = { showManager.value = !showManager.value }) { Text("Gerenciar lista", color = contaMint) }
        if (showManager.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(enabled = !busy, onClick = {
                    scope.launch {
                        busy = true
                        try {
                            val result = PlaylistRefresh.refresh(context) { message = it }
                            message = if (result.unchanged) "A lista já estava atualizada." else "Lista atualizada: ${result.count} itens."
                            onReload()
                        } catch (e: Exception) {
                            message = SafeDiagnostics.message(e, "Atualização da lista")
                        } finally {
                            busy = false
                        }
                    }
                }) { Text("Atualizar lista") }
                OutlinedButton(enabled = !busy, onClick = { scope.launch { onClearLibrary() } }) { Text("Limpar lista") }
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = contaMint)
        }
        if (message.isNotBlank()) Text(message, color = contaMint, fontSize = 13.sp)
    }
}
