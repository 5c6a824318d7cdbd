/*
 * Draws the settings screen, which shows either a menu of pages or one page, picked by the route
 * string that the host owns and changes through onRoute. Tapping a menu entry passes its id to
 * onRoute, and the back paths pass "" to return to the menu. Each page keeps its own remembered
 * state, so leaving a page drops what was typed there. Pages that load a saved value in the
 * background fill their field only if it is still empty, so an edit or message made while loading
 * is kept. Long work runs on Dispatchers.IO, and the state is updated after it returns.
 */
package br.com.pelratro.player

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Internal rather than private because OrbitaSettingsLabels also tints its text with this colour.
 */
internal val settingsMint = Color(0xFFA3F2DC)
private val settingsWhite = Color(0xFFF4F6FB)
private val settingsQuiet = Color(0xFF96A6B9)
private val labels = OrbitaSettingsLabels

/**
 * The list order is the menu order. An id here draws a page only if the when below has a branch
 * for it. It gets a heading from this file only if it is also in ownPages.
 */
private val settingRoutes = listOf(
    SettingRoute("epg", "EPG", "Endereço do guia XMLTV"),
    SettingRoute("m3u", "Verificar lista M3U", "Confere se a URL da lista responde"),
    SettingRoute("xc", "Conexões XC", "Status, conexões e validade da conta"),
    SettingRoute("privacy", "Privacidade", "Histórico e progresso do perfil atual"),
    SettingRoute("orientation", "Orientação da tela", "Automática, retrato ou paisagem"),
    SettingRoute("pin", "PIN parental", "Protege conteúdo +18 e perfis infantis"),
    SettingRoute("updates", "Atualizações do aplicativo", "Versão, canal e histórico"),
    SettingRoute("news", "Notificações de novidades", "Novos filmes e episódios"),
    SettingRoute("sync", "Sincronização entre aparelhos", "Favoritos e posições de reprodução"),
    SettingRoute("panel", "Painel administrativo", "Vínculo opcional de gestão"),
    SettingRoute("diagnostic", "Diagnóstico do aplicativo", "Relatório e teste de conexão"),
    SettingRoute("help", "Central de ajuda", "Perguntas frequentes"),
)

/**
 * Settings: route "" is the menu, any other id one of its pages. onChanged tells the host that
 * the active profile's history, progress or favourites changed, so it reloads what it shows.
 */
@Composable
fun OrbitaSettingsScreen(route: String, onRoute: (String) -> Unit, onBack: () -> Unit, onChanged: () -> Unit = {}) {
    // System back on a page returns to the menu, and only on the menu does it leave the screen
    // through onBack.
    BackHandler { if (route.isEmpty()) onBack() else onRoute("") }
    Column(
        Modifier.fillMaxSize().background(Color(0xFF090D16)).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (route.isEmpty()) {
            TextButton(onClick = onBack, content = labels.backLabel)
            Text("Configurações", color = settingsWhite, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            settingRoutes.forEach { item ->
                Column(Modifier.fillMaxWidth().clickable { onRoute(item.id) }.padding(vertical = 8.dp)) {
                    Text(item.label, color = settingsWhite, fontWeight = FontWeight.SemiBold)
                    Text(item.subtitle, color = settingsQuiet, fontSize = 12.sp)
                }
            }
            // Ends the Column content here, so no page content or second back button is drawn
            // under the menu.
            return@Column
        }
        TextButton(onClick = { onRoute("") }, content = labels.menuBackLabel)
        // The heading needs an id found both in settingRoutes and in ownPages. For example,
        // "updates" is in settingRoutes but not in ownPages, so its page gets no heading from
        // here.
        settingRoutes.firstOrNull { it.id == route && it.id in ownPages }?.let {
            Text(it.label, color = settingsWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(it.subtitle, color = settingsQuiet, fontSize = 12.sp)
        }
        // A route that matches no branch leaves only the back button on screen.
        when (route) {
            "epg" -> EpgSettings()
            "m3u" -> PlaylistCheckSettings()
            "xc" -> XcCheckSettings()
            "privacy" -> PrivacySettings(onChanged)
            "orientation" -> OrientationSettings()
            "pin" -> ParentalPinSettings()
            "updates" -> OrbitaUpdateSettings()
            "news" -> OrbitaNewsSettings()
            "sync" -> {
                OrbitaSyncSettingsPage()
                // A sync may have added favourites and positions: the host reloads on leaving.
                DisposableEffect(Unit) { onDispose(onChanged) }
            }
            "panel" -> OrbitaManagementSettingsPage()
            "diagnostic" -> OrbitaDiagnosticPage()
            "help" -> OrbitaHelpPage()
        }
    }
}

/** The pages written here; the others draw their own heading. */
private val ownPages = setOf("epg", "m3u", "xc", "privacy", "orientation", "pin")

@Composable
private fun Feedback(text: String) {
    // Blank text emits nothing, so an empty status takes no slot in the spaced Column.
    if (text.isNotBlank()) Text(text, color = settingsMint, fontSize = 13.sp, lineHeight = 19.sp)
}

/**
 * The address is loaded once, when the page is first composed. Saving is the only way it reaches
 * OrbitaSecrets.
 */
@Composable
private fun EpgSettings() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var address by remember { mutableStateOf(OrbitaSecrets.getEpgUrl(context)) }
    var status by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        val current = withContext(Dispatchers.IO) { epgStatusMessage(context) }
        // A message from a save made meanwhile is newer and stays.
        if (status.isEmpty()) status = current
    }
    // Each edit is trimmed, so the field never keeps leading or trailing whitespace.
    OutlinedTextField(address, { address = it.trim() }, label = labels.xmltvAddressLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
    Text("Deixe em branco para usar o guia informado pela lista.", color = settingsQuiet, fontSize = 12.sp)
    // An empty address skips validation and is saved as empty, matching the hint above. A
    // non-empty one that EpgSourceResolver.valid rejects only sets the error message, and nothing
    // is saved.
    Button(onClick = {
        if (address.isNotEmpty() && !EpgSourceResolver.valid(address)) {
            status = "Endereço XMLTV inválido. Use um endereço http:// ou https://."
        } else scope.launch {
            // The save comes before the status read, so the message describes the address just
            // stored.
            OrbitaSecrets.setEpgUrl(context, address)
            status = withContext(Dispatchers.IO) { epgStatusMessage(context) }
        }
    }, content = labels.saveEpgLabel)
    Feedback(status)
}

@Composable
private fun PlaylistCheckSettings() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf("") }
    val source = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // A failed lookup becomes an empty string, which leaves the field empty rather than
        // throwing out of the effect.
        val installed = withContext(Dispatchers.IO) { runCatching { playlistSourceLookup(context) }.getOrDefault("") }
        if (source.value.isEmpty()) source.value = installed
    }
    OutlinedTextField(source.value, { source.value = it }, label = { Text("URL M3U") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // The MutableState holders are passed whole so runPlaylistCheck can change busy and feedback.
    // The button is enabled only while busy.value is false.
    Button(onClick = { scope.launch { runPlaylistCheck(busy, feedback, source) } }, enabled = !busy.value, content = labels.verifyM3uLabel)
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = settingsMint)
    Feedback(feedback.value)
}

@Composable
private fun XcCheckSettings() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf("") }
    // Stays null until a check fills it, and the account lines are hidden while it is null.
    val result = remember { mutableStateOf<XcAccountSummary?>(null) }
    Button(onClick = { scope.launch { runXcCheck(busy, feedback, result, context) } }, enabled = !busy.value, content = labels.xcServerLabel)
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = settingsMint)
    result.value?.let { account ->
        Text("Status: ${account.status}", color = settingsWhite)
        // Active and maximum connections are formatted together by
        // XcAccountFormat.connectionLabel.
        Text("Conexões: ${XcAccountFormat.connectionLabel(account.activeConnections, account.maxConnections)}", color = settingsWhite)
        Text("Validade: ${account.expiry}", color = settingsWhite)
    }
    Feedback(feedback.value)
}

@Composable
private fun PrivacySettings(onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var confirm by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    OutlinedButton(onClick = { confirm = true }, content = labels.clearHistoryLabel)
    // The dialog is closed before the clearing starts, so a second tap on Limpar cannot start it
    // again.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = {
            TextButton(onClick = {
                confirm = false
                scope.launch {
                    // Both clears run together off the main thread, the history of the active
                    // profile first and then its playback progress.
                    withContext(Dispatchers.IO) {
                        clearProfileHistory(context, Profiles.activeId(context))
                        PlaybackProgress.clearActiveProfile(context)
                    }
                    // Runs only after both clears return, so the host reloads data that is already
                    // cleared.
                    onChanged()
                    message = "Histórico e progresso do perfil atual foram apagados."
                }
            }, content = labels.clearLabel)
        },
        dismissButton = { TextButton(onClick = { confirm = false }, content = labels.cancelLabel) },
        title = labels.clearConfirmQuestion,
        text = labels.clearWarningText,
    )
    Feedback(message)
}

@Composable
private fun OrientationSettings() {
    val context = LocalContext.current
    // Picking a radio option changes only this local value. Nothing is saved until one of the
    // buttons below is pressed.
    var mode by remember { mutableStateOf(OrbitaOrientation.read(context)) }
    listOf(
        OrbitaOrientation.AUTO to "Automática",
        OrbitaOrientation.PORTRAIT to "Retrato",
        OrbitaOrientation.LANDSCAPE to "Paisagem",
    ).forEach { (value, label) ->
        Row(Modifier.fillMaxWidth().clickable { mode = value }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = mode == value, onClick = { mode = value })
            Text(label, color = settingsWhite)
        }
    }
    // Saves the choice and applies it to the running activity without a restart. If the context is
    // not an Activity, the choice is only saved.
    Button(onClick = {
        OrbitaOrientation.save(context, mode)
        (context as? Activity)?.let(OrbitaOrientation::apply)
    }, content = labels.applyOrientationLabel)
    // MainActivity applies the saved orientation when it is created again.
    OutlinedButton(onClick = {
        OrbitaOrientation.save(context, mode)
        (context as? Activity)?.recreate()
    }, content = labels.applyRestartLabel)
}

@Composable
private fun ParentalPinSettings() {
    val context = LocalContext.current
    var current by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Asks for a numeric keypad. The filter below still removes anything else that is typed or
    // pasted.
    val digits = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
    // Each Triple holds a field's value, its label and its setter. Every edit keeps only the
    // digits and then the first four, so typing "12a345" stores "1234".
    listOf(
        Triple(current, labels.currentPinLabel) { value: String -> current = value },
        Triple(newPin, labels.newPinLabel) { value: String -> newPin = value },
        Triple(confirmPin, labels.confirmPinLabel) { value: String -> confirmPin = value },
    ).forEach { (value, label, set) ->
        OutlinedTextField(value, { set(it.filter(Char::isDigit).take(4)) }, label = label, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = digits, modifier = Modifier.fillMaxWidth())
    }
    // The checks run in order and the first failure sets the message. These are mismatch, then the
    // current PIN, then the new PIN through setPin.
    Button(onClick = {
        // The mismatch is caught before the current PIN is checked, so it costs no attempt.
        message = when {
            newPin != confirmPin -> "O novo PIN e a confirmação não conferem."
            // A wrong current PIN shows the remaining lock time when it is above zero, and a plain
            // error otherwise. For example, a wait of 30 shows "Aguarde 30s.".
            !ParentalControl.check(context, current) -> ParentalControl.remainingLockSeconds(context)
                .let { wait -> if (wait > 0) "Muitas tentativas. Aguarde ${wait}s." else "PIN atual incorreto." }
            // Reached only after the current PIN was accepted. When setPin returns false, the
            // message gives the four-digit rule as the reason.
            !ParentalControl.setPin(context, newPin) -> "O novo PIN deve ter 4 números."
            else -> "PIN parental alterado.".also { current = ""; newPin = ""; confirmPin = "" }
        }
    }, content = labels.changePinLabel)
    // The fields are cleared only after a successful change, so on any failure the typed digits
    // stay for a retry.
    Feedback(message)
}
