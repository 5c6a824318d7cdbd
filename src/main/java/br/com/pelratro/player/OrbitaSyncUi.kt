/*
 * Draws a settings page where an adult profile links, creates, copies or removes a sync key and
 * starts a manual sync. Four remembered states drive it: linked mirrors whether a stored key
 * exists, key holds the typed text, busy marks a sync in progress, and status shows the last
 * outcome. Every action writes status, and busy disables the actions that change the key or start
 * another sync until the running one finishes.
 */
package br.com.pelratro.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

/**
 * Accent colour for the heading status, button borders, the sync button and the progress bar; it
 * is internal, so the rest of the module can use it.
 */
internal val syncMint = Color(0xFFA3F2DC)
private val syncWhite = Color(0xFFF4F6FB)

private val syncQuiet = Color(0xFF96A6B9)

@Composable
fun OrbitaSyncSettingsPage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Computed once when the page enters composition, so it reflects whether a key was already
    // stored; later changes come only from the button handlers.
    var linked by remember { mutableStateOf(OrbitaSyncKey.read(context) != null) }
    var key by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Checked on every recomposition, so it follows the active profile.
    val adult = Profiles.active(context).audience == ProfileAudience.ADULTO
    Column(Modifier.fillMaxWidth().padding(bottom=18.dp), verticalArrangement=Arrangement.spacedBy(10.dp)) {
        Text("Sincronização entre aparelhos", color=syncWhite, fontSize=22.sp, fontWeight=FontWeight.Bold)
        Text("Opcional • manual • protegida por criptografia. Compartilhe uma chave entre os seus dispositivos autorizados.", color=syncQuiet, fontSize=12.sp, lineHeight=18.sp)
        // For a non-adult profile the return exits the whole composable after this message, so
        // none of the key controls are drawn.
        if (!adult) { Text("Disponível somente para um perfil Adulto.", color=syncMint); return }
        Text(if (linked) "✓ Chave de sincronização configurada" else "Nenhuma chave vinculada", color=syncMint, fontWeight=FontWeight.SemiBold)
        // Input is trimmed and capped, so pasting "  abc  " stores "abc" and a 70-character paste
        // keeps only its first 64 characters.
        OutlinedTextField(key, { key = it.trim().take(64) }, label={ Text("Chave de sincronização") }, visualTransformation=PasswordVisualTransformation(), singleLine=true, modifier=Modifier.fillMaxWidth())
        Row(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) {
            // The typed key is cleared only when saving succeeds; on failure it stays in the
            // field, and the exception message (or a fallback) becomes the status.
            OutlinedButton({ try { OrbitaSyncKey.save(context,key); linked=true; key=""; status="Chave vinculada. Agora use Sincronizar." } catch (e: Exception) { status=e.message ?: "Chave inválida." } }, enabled=!busy && key.isNotBlank(), border=androidx.compose.foundation.BorderStroke(1.dp,syncMint)) { Text("Vincular") }
            // Enabled only while no key is linked, so this button never replaces a key that is
            // already set.
            OutlinedButton({ try { OrbitaSyncKey.create(context); linked=true; status="Chave criada. Copie-a para configurar o outro aparelho." } catch (_: Exception) { status="Não foi possível criar a chave neste aparelho." } }, enabled=!busy && !linked, border=androidx.compose.foundation.BorderStroke(1.dp,syncMint)) { Text("Criar chave") }
        }
        if (linked) {
            // The key is read again instead of relying on linked; if it is gone, linked is reset
            // so the page returns to the unlinked state.
            OutlinedButton({ val value=OrbitaSyncKey.read(context); if (value==null){status="Chave indisponível. Vincule novamente.";linked=false}else{(context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Chave ÓRBITA Sync",value));status="Chave copiada. Cole apenas no outro aparelho autorizado e limpe a área de transferência depois."} }, border=androidx.compose.foundation.BorderStroke(1.dp,syncMint)) { Text("Copiar chave") }
            // busy is set inside the coroutine and cleared in finally, so the buttons re-enable
            // after success or failure; the returned string becomes the status.
            Button({ scope.launch { busy=true; status="Sincronizando favoritos e progresso..."; try { status=OrbitaSyncEngine.synchronize(context) } catch (e: Exception){ status=e.message ?: "Não foi possível sincronizar. Dados locais preservados." } finally{busy=false} } }, enabled=!busy, colors=ButtonDefaults.buttonColors(containerColor=syncMint,contentColor=Color(0xFF092A22))) { Text("Sincronizar agora") }
            TextButton({ OrbitaSyncKey.clear(context); linked=false; status="A chave foi desvinculada apenas deste aparelho." }, enabled=!busy) { Text("Excluir chave deste aparelho") }
        }
        // The progress bar appears only while a sync runs.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color=syncMint)
        // An empty status hides the message line entirely.
        if (status.isNotBlank()) Text(status, color=syncWhite, fontSize=12.sp, lineHeight=17.sp)
        HorizontalDivider(color=Color(0xFF2B3547))
        Text("Como usar", color=syncWhite, fontWeight=FontWeight.Bold)
        Text("1. No primeiro aparelho, toque em Criar chave e depois Copiar chave.\n2. No segundo, cole a mesma chave e toque em Vincular.\n3. Com a mesma playlist instalada, toque em Sincronizar agora nos dois aparelhos.\n4. Para compartilhar novas mudanças, repita a sincronização manual.", color=syncQuiet, fontSize=12.sp, lineHeight=20.sp)
        Text("Esta versão faz mesclagem de favoritos e posições de reprodução do perfil ativo. Remoções de favoritos, nomes de perfis e PINs não são sincronizados. A correspondência exige que as URLs de mídia sejam iguais nas duas bibliotecas. O servidor opcional /orbita-sync/ deve ser instalado previamente na Hostinger.", color=syncQuiet, fontSize=11.sp, lineHeight=18.sp)
    }
}
