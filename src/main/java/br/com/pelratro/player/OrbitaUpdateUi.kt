/*
 * Gates the app's content behind an update check and offers update controls from a settings
 * screen. OrbitaUpdateHost keeps one UpdateState per activity and coroutine scope, calls
 * check(false) once on entry, and restarts monitoring whenever the pending id or release changes.
 * Until the startup check finishes, or while the update is mandatory, a splash replaces the
 * content; otherwise the content runs with the state provided through LocalUpdateState, which
 * OrbitaUpdateSettings reads to switch channel, recheck and list history. A dialog layered over
 * either view drives download, cancel, install or exit.
 */
package br.com.pelratro.player

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Defaults to null, so OrbitaUpdateSettings draws nothing when it is composed outside
 * OrbitaUpdateHost's provider.
 */
private val LocalUpdateState = compositionLocalOf<UpdateState?> { null }

@Composable
fun OrbitaUpdateHost(activity: Activity, content: @Composable () -> Unit) {
  val scope = rememberCoroutineScope()
  // Keyed on activity and scope, so the same UpdateState survives recomposition and a fresh one is
  // built only when either key changes.
  val state = remember(activity, scope) { UpdateState(activity, scope) }
  // The Unit key makes this run once per entry into composition, not on every recomposition.
  LaunchedEffect(Unit) { state.check(false) }
  // Copying id and release into locals lets them serve as effect keys and lets the dialog below
  // use release as non-null after its check.
  val id = state.id
  val release = state.release
  // When id or release changes, the running monitor coroutine is cancelled and a new one starts;
  // if either is null, nothing is monitored.
  LaunchedEffect(id, release) {
    if (id != null && release != null) state.monitor(id, release)
  }
  OrbitaInitialNewsPermission(state.checkedAtStartup && !state.show && !state.mandatory)
  // A mandatory update keeps the content hidden even after the startup check, leaving the splash
  // with its "update required" text.
  if (state.checkedAtStartup && !state.mandatory) {
    CompositionLocalProvider(LocalUpdateState provides state) { content() }
  } else {
    Surface(Modifier.fillMaxSize(), color = Color(0xFF090D16)) {
      Box(contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
          Text("ÓRBITA Player", color = Color(0xFFA3F2DC), style = MaterialTheme.typography.headlineMedium)
          Spacer(Modifier.height(16.dp))
          if (!state.checkedAtStartup) {
            CircularProgressIndicator(color = Color(0xFFA3F2DC))
            Text("Verificando atualizações...", color = Color.White)
          } else {
            Text("Atualização necessária", color = Color.White)
          }
        }
      }
    }
  }
  // The dialog appears from either branch above, so it can cover both the splash and the normal
  // content.
  if (state.show && release != null) {
    MaterialTheme(colorScheme = darkColorScheme(
      primary = Color(0xFFA3F2DC),
      surface = Color(0xFF151E2C),
    )) {
    AlertDialog(
      onDismissRequest = { if (!state.mandatory) state.show = false },
      title = { Text(if (state.mandatory) "Atualização necessária" else "Nova atualização disponível") },
      text = {
        Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
          // The size is divided by 1,048,576 (2^20) for display. Any channel value other than
          // "test" is labelled stable.
          Text("Versão ${release.name} • ${release.size / 1_048_576} MB • ${if (release.channel == "test") "Testes" else "Estável"}")
          Spacer(Modifier.height(8.dp))
          release.notes.forEach { Text("• $it") }
          Spacer(Modifier.height(8.dp))
          Text(state.message)
          // Retry is offered only for a mandatory update with no download id and no operation in
          // progress.
          if (state.mandatory && state.id == null && !state.busy) TextButton(onClick = { state.check(true) }) { Text("Tentar novamente") }
          if (state.id != null && !state.ready) {
            // The percent is turned into a 0–1 fraction, so 45 becomes 0.45.
            LinearProgressIndicator(progress = { state.percent / 100f }, modifier = Modifier.fillMaxWidth())
            TextButton(onClick = state::cancelDownload, enabled = !state.busy) { Text("Cancelar download") }
          }
        }
      },
      confirmButton = {
        TextButton(onClick = { if (state.ready) state.install() else state.download() }, enabled = !state.busy && (state.ready || state.id == null)) {
          // The button is enabled only when idle and either ready to install or not yet
          // downloading. It is therefore disabled while a download is in progress.
          Text(if (state.ready) "Instalar atualização" else "Atualizar agora")
        }
      },
      dismissButton = {
        TextButton(onClick = { if (state.mandatory) state.exit() else state.show = false }) {
          // When the update is mandatory, the only way out is to exit; otherwise this just hides
          // the dialog.
          Text(if (state.mandatory) "Sair" else "Atualizar mais tarde")
        }
      },
    )
    }
  }
}

@Composable
fun OrbitaUpdateSettings() {
  // Returns without drawing anything when no UpdateState is provided.
  val state = LocalUpdateState.current ?: return
  Text("Atualizações do aplicativo", color = Color.White, style = MaterialTheme.typography.titleLarge)
  Text("Versão instalada: 1.6.25-rc1", color = Color(0xFFA3F2DC))
  Spacer(Modifier.height(8.dp))
  Text("Canal de distribuição: ${if (state.channel == "test") "Testes" else "Estável"}", color = Color.White)
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    // Switching is blocked for the current channel, while busy, during a download, or when the
    // update is mandatory.
    OutlinedButton(onClick = { state.changeChannel("stable") }, enabled = state.channel != "stable" && !state.busy && state.id == null && !state.mandatory) { Text("Estável") }
    OutlinedButton(onClick = { state.changeChannel("test") }, enabled = state.channel != "test" && !state.busy && state.id == null && !state.mandatory) { Text("Testes") }
  }
  Text("Use o canal de testes apenas se estiver participando da homologação. Voltar ao canal estável não rebaixa a versão instalada.", color = Color(0xFF96A6B9))
  Button(onClick = { state.check(true) }, enabled = !state.busy) { Text("Verificar atualização") }
  Text(state.message, color = Color(0xFFA3F2DC))
  // This only sets show; the host draws the dialog once release is non-null.
  if (state.release != null) TextButton(onClick = { state.show = true }) { Text("Ver atualização disponível") }
  Spacer(Modifier.height(12.dp))
  Text("Histórico de versões", color = Color.White, style = MaterialTheme.typography.titleMedium)
  // Each history entry is followed by a spacer, and an empty list shows only the placeholder.
  if (state.history.isEmpty()) Text("Nenhum histórico disponível.", color = Color(0xFF96A6B9))
  state.history.forEach { Text(it, color = Color(0xFF96A6B9)); Spacer(Modifier.height(8.dp)) }
}
