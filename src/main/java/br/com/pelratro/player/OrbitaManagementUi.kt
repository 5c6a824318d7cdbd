/*
 * Renders an optional settings page that pairs the device with a management panel and shows the
 * status the panel reports. Remembered Compose state holds the form fields, a loading flag, a user
 * message and the last status, and the linked flag picks which branch is drawn. Pairing and status
 * queries run on the IO dispatcher inside the composition's coroutine scope, and their results or
 * errors are written back into that state. Unlinking only clears local storage, synchronously, and
 * resets the state.
 */
package br.com.pelratro.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Text colors: mint for status lines and messages, white for main text, quiet for secondary notes.
 */
private val mint = Color(0xFFA3F2DC)
private val white = Color(0xFFF4F6FB)
private val quiet = Color(0xFF96A6B9)

@Composable
fun OrbitaManagementSettingsPage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from the store only on first composition; after that, only this page's own handlers
    // change it.
    var linked by remember { mutableStateOf(OrbitaManagementStore.isLinked(context)) }
    var url by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<OrbitaManagementStatus?>(null) }

    // Keyed on linked, so it runs on entry and again each time linked flips; when true it replaces
    // status with whatever statusOrNull returns, including null.
    LaunchedEffect(linked) {
        if (linked) {
            status = withContext(Dispatchers.IO) { OrbitaManagementClient.statusOrNull(context) }
        }
    }

    Text("Painel administrativo", color = white, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(12.dp))
    Text(
        "Vinculação opcional para receber avisos e consultar validade administrativa. Não ativa, não fornece e não bloqueia sua playlist M3U/XC.",
        color = quiet,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
    Spacer(Modifier.height(16.dp))

    if (!linked) {
        OutlinedTextField(
            value = url,
            onValueChange = { url = it.take(240) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Endereço do painel") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = white, unfocusedTextColor = white),
        )
        Spacer(Modifier.height(9.dp))
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.take(45) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Código de vínculo") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = white, unfocusedTextColor = white),
        )
        Spacer(Modifier.height(10.dp))
        // Disabled while loading, so a second tap cannot start an overlapping pair request.
        Button(
            enabled = !loading,
            shape = RoundedCornerShape(10.dp),
            onClick = {
                loading = true
                message = ""
                scope.launch {
                    try {
                        // linked, code and the success message are set only if pair returns; on
                        // any throw they stay unchanged and url is kept for a retry.
                        status = withContext(Dispatchers.IO) { OrbitaManagementClient.pair(context, url, code) }
                        linked = true
                        code = ""
                        message = "Dispositivo vinculado à gestão opcional."
                    } catch (exc: OrbitaManagementException) {
                        // A null exception message becomes empty, which leaves the message block
                        // hidden.
                        message = exc.message.orEmpty()
                    } catch (_: Exception) {
                        // Reached only for exceptions other than OrbitaManagementException,
                        // because the more specific catch comes first.
                        message = "Não foi possível concluir o vínculo."
                    } finally {
                        // Runs on success and on failure, so the buttons are re-enabled either
                        // way.
                        loading = false
                    }
                }
            },
        ) { Text(if (loading) "Conectando..." else "Vincular à gestão") }
    } else {
        Text("Este dispositivo tem um vínculo administrativo salvo.", color = white, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        Button(
            enabled = !loading,
            onClick = {
                loading = true
                message = ""
                scope.launch {
                    try {
                        // Unlike statusOrNull, this call reports failure by throwing, and both
                        // catch branches clear status so stale data is not shown.
                        status = withContext(Dispatchers.IO) { OrbitaManagementClient.status(context) }
                        message = "Consulta concluída."
                    } catch (exc: OrbitaManagementException) {
                        status = null
                        message = exc.message.orEmpty()
                    } catch (_: Exception) {
                        status = null
                        message = "Não foi possível atualizar os dados."
                    } finally {
                        loading = false
                    }
                }
            },
        ) { Text(if (loading) "Consultando..." else "Consultar painel") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            enabled = !loading,
            onClick = {
                OrbitaManagementStore.clearLocal(context)
                linked = false
                status = null
                message = "Vínculo apagado deste aparelho. Peça ao administrador para reemitir uma chave de gestão."
            },
        ) { Text("Desvincular aparelho") }
    }

    // Shown in both branches whenever a status is held.
    status?.let { value ->
        Spacer(Modifier.height(14.dp))
        Text("Cliente: ${value.label}", color = white)
        Text(if (value.active) "Gestão ativa" else "Gestão inativa ou vencida", color = mint)
        // expirySeconds is treated as epoch seconds and multiplied by 1000 for Date. For example,
        // 86400 gives 86,400,000 ms, printed as 02/01/1970 under UTC, since the device's time zone
        // applies. Zero or negative values show "Não informada".
        Text("Validade administrativa: ${value.expirySeconds.takeIf { it > 0 }?.let { SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(it * 1000)) } ?: "Não informada"}", color = white)
        if (value.notice.isNotBlank()) Text("Aviso: ${value.notice}", color = white, fontSize = 13.sp)
        Text("Validade da origem M3U/XC é verificada separadamente.", color = quiet, fontSize = 12.sp)
    }
    // Drawn last, below any status, and hidden while blank.
    if (message.isNotBlank()) {
        Spacer(Modifier.height(12.dp))
        Text(message, color = mint, fontSize = 13.sp)
    }
}
