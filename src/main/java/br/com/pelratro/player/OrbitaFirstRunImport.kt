/*
 * Shows the first-run screen where a list is loaded either from a panel code plus list username
 * and password, or by synchronizing against this device's virtual MAC. Both buttons go through
 * beginImport into OrbitaForegroundImport.start, and the screen only watches that object's shared
 * state flow instead of holding the import itself, so a job started earlier is still shown here.
 * When the job reaches SUCCESS, local storage and the panel link are checked before onImported is
 * called. ERROR, CANCELLED and failed checks set the error text. While the job is busy, the inputs
 * and the back gesture are locked.
 */
package br.com.pelratro.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun OrbitaFirstRunImport(
    method: String = "code",
    onBack: () -> Unit,
    onImported: () -> Unit
) {
    // Any method other than "code" throws IllegalArgumentException during composition, so callers
    // can only use the default.
    require(method == "code") { "O celular aceita somente código do painel." }
    val context = LocalContext.current
    val windowSize = orbitaWindowSize()
    // Collecting the shared flow recomposes the screen on every phase or message change, including
    // changes from a job that was launched before this screen appeared.
    val job by OrbitaForegroundImport.state.collectAsState()
    val busy = job.busy
    val orbit = Color(0xFFA3F2DC)
    val ice = Color(0xFFF4F6FB)
    val midnight = Color(0xFF090D16)
    // Keyed on context, so the MAC is derived once per context and not on every recomposition.
    val virtualMac = remember(context) { DeviceIdentity.virtualMac(context) }
    var panelCode by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var copied by remember { mutableStateOf(false) }

    // Synchronizing does not require the access fields to be filled.
    fun beginImport(sync: Boolean) {
        // busy is the value read at the last composition, so a second tap that lands before the
        // screen refreshes could still pass; when the UI is current, this check stops a second job
        // from starting.
        if (busy) return
        // For a load, the code must normalize to non-null and both credentials must be non-blank;
        // for example, a user of only spaces fails isBlank and shows the message below.
        if (!sync && (OrbitaReusableCodeRules.normalizeCode(panelCode) == null ||
                user.isBlank() ||
                password.isBlank())
        ) {
            error = "Informe código do painel, usuário e senha da lista."
            return
        }
        error = null
        // The code and user are trimmed but the password is passed as typed, so leading or
        // trailing spaces stay part of it. A sync passes the fields too, even when they are empty.
        OrbitaForegroundImport.start(context, sync, panelCode.trim(), user.trim(), password)
    }

    fun loadByCode() = beginImport(false)

    fun synchronize() = beginImport(true)

    // While an import runs, back is swallowed, so the user cannot leave this screen through it
    // until the job stops.
    BackHandler { if (!busy) onBack() }

    // Runs once when the screen enters composition. The IDLE check means that coming back during
    // or after a job does not start a new one; only a fresh state triggers an automatic sync
    // without credentials.
    LaunchedEffect(Unit) {
        if (OrbitaForegroundImport.state.value.phase == OrbitaForegroundImport.Phase.IDLE) {
            OrbitaForegroundImport.start(context, true)
        }
    }
    // Keyed on both id and phase, so a second job that also ends in SUCCESS still re-runs this
    // block because its id differs.
    LaunchedEffect(job.id, job.phase) {
        when (job.phase) {
            OrbitaForegroundImport.Phase.SUCCESS -> {
                // The storage check runs on the IO dispatcher. runCatching turns any exception
                // from opening or reading storage into false, which leads to the error message
                // rather than a crash.
                val loaded = withContext(Dispatchers.IO) {
                    runCatching {
                        // use closes the storage when the block ends. initialize is called before
                        // summary, so the count is read from prepared storage.
                        M3uStorage(context).use { storage ->
                            storage.initialize()
                            storage.summary().total > 0
                        }
                    }.getOrDefault(false)
                }
                // Both conditions must hold. A job that succeeds but leaves zero entries, or
                // leaves no panel link, keeps the user here with an error.
                if (loaded && OrbitaAccessGate.hasPanelLink(context)) onImported() else {
                    error = "O painel não confirmou o vínculo. Entre com código, usuário e senha."
                }
            }
            // The job's own message becomes the visible error for both failure and cancellation.
            OrbitaForegroundImport.Phase.ERROR ->
                error = job.message
            OrbitaForegroundImport.Phase.CANCELLED ->
                error = job.message
            else -> Unit
        }
    }
    // Recomputed on each recomposition so the load button enables as soon as all three fields are
    // valid; beginImport repeats the same check when it runs.
    val normalizedCode = OrbitaReusableCodeRules.normalizeCode(panelCode)
    val connectionSet = normalizedCode != null &&
        user.isNotBlank() &&
        password.isNotBlank()

    MaterialTheme(colorScheme = darkColorScheme(primary = orbit, background = midnight, surface = Color(0xFF151E2C))) {
        Column(
            modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0D2525), midnight)))
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = windowSize.horizontalPadding, vertical = if (windowSize.short) 7.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(if (windowSize.short) 7.dp else 9.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "ÓRBITA",
                    color = ice,
                    fontSize = if (windowSize.compact) 22.sp else 26.sp,
                    fontWeight = FontWeight.Black
                )
                Spacer(Modifier.width(7.dp))
                Text("Player", color = orbit, fontSize = 15.sp)
                Spacer(Modifier.weight(1f))
                Text("v1.6.25", color = orbit, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                "Acesso da lista",
                color = ice,
                fontSize = if (windowSize.compact) 18.sp else 21.sp,
                fontWeight = FontWeight.Bold
            )
            Row(
                modifier = Modifier.fillMaxWidth().border(1.dp, Color(0xFF3B605C), RoundedCornerShape(12.dp))
                    .background(Color(0xFF142B2C), RoundedCornerShape(12.dp))
                    .padding(start = 12.dp, end = 4.dp, top = 5.dp, bottom = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("MAC virtual deste aparelho", color = orbit, fontSize = 11.sp)
                    Text(
                        virtualMac,
                        color = ice,
                        fontSize = if (windowSize.compact) 16.sp else 18.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp
                    )
                }
                // The clipboard gets the MAC under a plain-text label. copied stays true for the
                // life of this composition, so the label does not switch back to the copy prompt.
                TextButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("MAC virtual ÓRBITA", virtualMac))
                    copied = true
                }) { Text(if (copied) "Copiado" else "Copiar", color = orbit, fontSize = 11.sp) }
            }
            // Every edit clears the error, so a stale failure message disappears as soon as the
            // user corrects a field.
            OutlinedTextField(
                value = panelCode,
                onValueChange = {
                    panelCode = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Código do painel") },
                singleLine = true
            )
            OutlinedTextField(
                value = user,
                onValueChange = {
                    user = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Usuário da lista") },
                singleLine = true
            )
            // PasswordVisualTransformation masks only what is displayed; the state keeps the real
            // characters that are sent to the import.
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Senha da lista") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            // Disabled until connectionSet is true, so in normal use this button reaches
            // beginImport only with valid fields.
            Button(
                onClick = { loadByCode() },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = !busy && connectionSet,
                shape = RoundedCornerShape(25.dp)
            ) { Text("Entrar e carregar", fontWeight = FontWeight.Bold) }
            // Enabled whenever no job is running, whatever the fields contain, because
            // synchronizing identifies the device by its MAC.
            OutlinedButton(
                onClick = { synchronize() },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                enabled = !busy,
                shape = RoundedCornerShape(25.dp)
            ) { Text("↻  Sincronizar lista", color = orbit, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            Text(
                "O código identifica a lista no painel. Usuário e senha pertencem ao servidor da lista.",
                color = Color(0xFF9AAABA),
                fontSize = 11.sp
            )
            Text(
                "Sincronizar consulta a lista enviada pelo administrador ou revendedor ao MAC deste aparelho.",
                color = Color(0xFF9AAABA),
                fontSize = 11.sp
            )
            // The progress bar, the job message and the cancel action appear only while the job is
            // busy and vanish once it stops.
            if (busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(job.message, color = orbit, fontSize = 12.sp)
                Text(
                    "Você pode sair do aplicativo enquanto a lista carrega. Não force a parada do app.",
                    color = Color(0xFF9AAABA),
                    fontSize = 11.sp
                )
                // Disabled during CANCELLING so repeated taps do not send more cancel requests
                // while one is already in progress.
                TextButton(
                    onClick = { OrbitaForegroundImport.cancel() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = job.phase != OrbitaForegroundImport.Phase.CANCELLING
                ) {
                    Text("Cancelar importação", color = orbit, fontSize = 12.sp)
                }
            }
            // Shown after the rest of the column, so validation, storage and job errors all appear
            // at the bottom of the screen.
            error?.let { Text(it, color = Color(0xFFFFB2B7), fontSize = 12.sp) }
        }
    }
}
