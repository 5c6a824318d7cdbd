package br.com.pelratro.player

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * "Sincronizar lista": announces this installation, imports the list that the panel assigned to
 * its virtual MAC (device/provision), confirms it to the panel inside the import transaction
 * (device/confirm) and marks the installation as linked.
 */
object OrbitaAutoProvision {
    @Volatile private var failure = ""

    fun failureMessage(context: Context): String =
        failure.ifBlank { "Não foi possível sincronizar a lista vinculada a este aparelho." }

    fun tryImport(context: Context, status: (message: String, total: Int) -> Unit, afterApplied: () -> Unit): Boolean {
        val app = context.applicationContext
        failure = ""
        return try {
            val identity = JSONObject()
                .put("device_id", DeviceIdentity.getOrCreate(app))
                .put("virtual_mac", DeviceIdentity.virtualMac(app))
                .put("provision_token", DeviceIdentity.provisionToken(app))
            status("Consultando cadastro do aparelho no painel...", 0)
            // The panel hands a list only to a registered device, so this installation announces itself first.
            val announce = post("device/announce-mobile", JSONObject(identity.toString()))
            if (announce.status != 200) {
                failure = when (announce.error) {
                    "device_requires_recovery", "device_already_registered" -> "MAC reconhecido, mas esta instalação precisa de recuperação. Entre com código, usuário e senha ou solicite recuperação ao administrador."
                    "too_many_attempts" -> "Muitas tentativas. Aguarde alguns minutos."
                    else -> "Não foi possível registrar o aparelho no painel (HTTP ${announce.status})."
                }
                return false
            }
            val reply = post("device/provision", JSONObject(identity.toString()))
            val list = reply.json?.optJSONObject("playlist")
            if (reply.status != 200 || list == null) {
                failure = when {
                    reply.error == "playlist_blocked" -> "A lista vinculada a este aparelho está bloqueada no painel."
                    reply.error == "too_many_attempts" || reply.status == 429 -> "Muitas tentativas. Aguarde alguns minutos."
                    reply.status in 500..599 -> "Painel indisponível. Tente novamente mais tarde."
                    else -> "Nenhuma lista vinculada a este aparelho no painel. Entre com código, usuário e senha."
                }
                return false
            }
            val user = list.optString("username").trim()
            val password = list.optString("password")
            val portal = when (list.optString("type")) {
                "xc" -> XcPortal(OrbitaReusableCodeRules.xcServer(list.getString("server_url")), user, password)
                "m3u" -> null
                else -> throw OrbitaCodeResolveException("A lista vinculada no painel tem um tipo não reconhecido.")
            }
            if (portal != null) {
                status("Validando acesso ao servidor da lista...", 0)
                XcClient.checkAccessForPlaylist(portal)
            }
            val url = portal?.playlistUrl() ?: OrbitaReusableCodeRules.m3uUrl(list.getString("playlist_template"), user, password)
            status("Recebendo lista do painel...", 0)
            val remote = if (portal != null) XcPlaylistFallback.fetch(portal) else M3uLoader.fetch(url)
            val count = remote.use { response ->
                val input = response.stream ?: throw IllegalArgumentException("O servidor não enviou a playlist.")
                M3uStorage(app).use { storage ->
                    storage.initialize()
                    val imported = BufferedReader(InputStreamReader(input, Charsets.UTF_8), 256 * 1024).use { reader ->
                        storage.import(
                            reader = reader,
                            sourceUrl = url,
                            label = "Lista do painel",
                            source = if (portal != null) "xc://local" else url,
                            onProgress = { parsed -> status("Organizando catálogo", parsed) },
                            beforeCommit = {
                                afterApplied()
                                // The list only counts once the panel confirms it for this device.
                                val confirm = post("device/confirm", JSONObject(identity.toString()))
                                if (confirm.status != 200) throw OrbitaCodeResolveException("O painel não confirmou a lista deste aparelho (HTTP ${confirm.status}).")
                            },
                        )
                    }
                    storage.storeRefreshValidators(url, response.etag, response.lastModified)
                    imported
                }
            }
            if (portal != null) XcVault.save(app, portal) else XcVault.clear(app)
            OrbitaAccessGate.markPanelLink(app)
            status("Catálogo pronto", count)
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            failure = SafeDiagnostics.message(error, "Não foi possível sincronizar a lista")
            false
        }
    }

    private fun post(route: String, body: JSONObject): OrbitaPanelTransport.Reply = try {
        OrbitaPanelTransport.post(route, body)
    } catch (e: Exception) {
        throw OrbitaCodeResolveException("Não foi possível consultar o painel por HTTPS.")
    }
}
