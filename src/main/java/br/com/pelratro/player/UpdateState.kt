/*
 * Holds the Compose-observable state of an over-the-air update flow for one Activity and drives it
 * through OrbitaUpdateClient on the given scope. check queries on the IO dispatcher and fills
 * release, history and message. download starts a transfer and stores its id, monitor polls that
 * id until verification succeeds or fails, and install re-verifies the file and opens the
 * installer. busy serializes these steps: each entry point returns early while it is set, and each
 * launched job clears it in finally. A non-null id marks a download in progress or finished.
 */
package br.com.pelratro.player

import android.app.Activity
import android.app.DownloadManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UpdateState(
    private val activity: Activity,
    private val scope: CoroutineScope
) {
    private val client = OrbitaUpdateClient(activity)
    var channel by mutableStateOf(client.channel())
        private set
    var release by mutableStateOf<OtaRelease?>(null)
        private set
    var history by mutableStateOf<List<String>>(emptyList())
        private set
    var message by mutableStateOf("Nenhuma consulta nesta sessão.")
        private set
    var busy by mutableStateOf(false)
        private set
    var checkedAtStartup by mutableStateOf(false)
        private set
    /**
     * Unlike the other properties, show has a public setter, so the UI can close the dialog
     * itself.
     */
    var show by mutableStateOf(false)
    var id by mutableStateOf<Long?>(null)
        private set
    var percent by mutableIntStateOf(0)
        private set
    var ready by mutableStateOf(false)
        private set

    /**
     * Null release gives false; otherwise only a release on the "stable" channel for which
     * OrbitaUpdateRules.required(1625L, minimum) holds counts as mandatory.
     */
    val mandatory: Boolean
        get() = release?.let {
            it.channel == "stable" &&
                OrbitaUpdateRules.required(1625L, it.minimum)
        } ?: false

    fun check(manual: Boolean) {
        if (busy) return
        // With a download id and a known release, no new query is made; a manual call only reopens
        // the dialog.
        if (id != null && release != null) {
            if (manual) show = true
            return
        }
        busy = true
        message = "Consultando atualizações..."
        scope.launch {
            try {
                val value = withContext(Dispatchers.IO) {
                    client.cleanupInstalled()
                    client.check()
                }
                history = value.history
                release = value.update
                // Resets download progress so a previous release's state is not shown for the new
                // result.
                ready = false
                percent = 0
                // Branch order matters: cachedRequired wins even when update is non-null, and
                // testUnavailable is only reported when there is no update.
                message = when {
                    value.cachedRequired ->
                        "Atualização obrigatória já confirmada. Conecte-se à internet para baixar."
                    value.update != null ->
                        "Atualização disponível: ${value.update.name}"
                    value.testUnavailable ->
                        "Canal de testes indisponível. Tente novamente."
                    value.published ->
                        "Você já está na versão mais recente deste canal."
                    else ->
                        "Ainda não há lançamento publicado neste canal."
                }
                value.update?.let {
                    // Stores whatever client.pending returns for this release, which may be null,
                    // and opens the dialog for any found update.
                    id = withContext(Dispatchers.IO) { client.pending(it) }
                    show = true
                }
            } catch (error: CancellationException) {
                // Rethrown so cancelling the scope ends the job instead of being shown as a failed
                // query.
                throw error
            } catch (error: OtaHttpException) {
                message =
                    "Não foi possível consultar as atualizações (HTTP ${error.status})." +
                    " Confira a hospedagem e tente novamente."
            } catch (_: Exception) {
                message =
                    "Não foi possível consultar as atualizações." +
                    " Confira a conexão e o manifesto em updates.example."
            } finally {
                busy = false
                // Set after every attempt, successful or not.
                checkedAtStartup = true
            }
        }
    }

    fun changeChannel(value: String) {
        // Blocked while busy, while a download id exists, or while a mandatory release is pending;
        // release is cleared so a result from the old channel is not kept.
        if (busy || id != null || mandatory) return
        client.setChannel(value)
        channel = client.channel()
        release = null
        show = false
        check(true)
    }

    fun download() {
        val selected = release ?: return
        // Needs a selected release, no running operation and no existing download.
        if (busy || id != null) return
        busy = true
        message = "Iniciando download..."
        scope.launch {
            try {
                val downloadId = withContext(Dispatchers.IO) { client.start(selected) }
                // monitor keeps looping only while id equals the id it was given, so this is the
                // value it must receive.
                id = downloadId
                ready = false
                percent = 0
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                message = "Não foi possível iniciar o download. Confira a rede e o espaço livre."
            } finally {
                busy = false
            }
        }
    }

    // Consulta o progresso a cada segundo enquanto este download for o atual e valida o APK ao concluir.
    suspend fun monitor(downloadId: Long, r: OtaRelease) {
        // Set once this monitor takes `busy` for verification; only then does `finally` clear it,
        // so a cancel still running in the background keeps its own `busy`.
        var verifying = false
        try {
            // Ends on the next pass once id changes, for example after cancelDownload sets it to
            // null.
            while (id == downloadId) {
                val progress = withContext(Dispatchers.IO) { client.progress(downloadId) }
                percent = progress.percent
                when (progress.status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // Holding busy during verification blocks check, download, install and
                        // cancel until finally releases it.
                        busy = true
                        verifying = true
                        message = "Verificando integridade e assinatura..."
                        withContext(Dispatchers.IO) {
                            client.verify(downloadId, r)
                        }
                        // id is kept on success so install can still find the downloaded file.
                        ready = true
                        percent = 100
                        message = "APK verificado. Confirme a instalação quando desejar."
                        break
                    }
                    DownloadManager.STATUS_FAILED -> {
                        // A failed transfer clears id, which also ends the loop and allows a new
                        // download.
                        withContext(Dispatchers.IO) { client.cancel() }
                        id = null
                        ready = false
                        message =
                            "Download falhou. Tente novamente. A versão instalada foi preservada."
                        break
                    }
                    DownloadManager.STATUS_PAUSED ->
                        message = "Download pausado pelo Android. Aguardando conexão."
                    else ->
                        message = "Baixando atualização em segundo plano: $percent%"
                }
                // Polls once per second.
                delay(1_000)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any failure while polling or verifying discards the download and clears id and
            // ready.
            withContext(Dispatchers.IO) { client.cancel() }
            id = null
            ready = false
            message =
                "APK recusado: não foi possível validar a integridade, versão ou assinatura." +
                " Baixe novamente."
        } finally {
            if (verifying) busy = false
        }
    }

    fun cancelDownload() {
        // Ignora o pedido enquanto outra operação está em andamento.
        if (busy) return
        busy = true
        // State is cleared before the job starts, so a running monitor exits at its next loop
        // check.
        id = null
        ready = false
        percent = 0
        scope.launch {
            try {
                withContext(Dispatchers.IO) { client.cancel() }
                message = "Download cancelado."
            } finally {
                busy = false
            }
        }
    }

    fun install() {
        val selected = release ?: return
        val stored = id ?: return
        if (busy || !ready) return
        busy = true
        scope.launch {
            try {
                // Verifies again right before installing and uses the returned file for the
                // intent.
                val file = withContext(Dispatchers.IO) { client.verify(stored, selected) }
                val authorized = client.canInstall()
                message = if (authorized) {
                    "Confirme a atualização no instalador Android."
                } else {
                    "Autorize esta origem no Android, volte e toque em Instalar novamente."
                }
                // The intent is started either way; only the message depends on whether this
                // source is already allowed to install.
                activity.startActivity(client.installIntent(file))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                message =
                    "Não foi possível abrir o instalador. " +
                    "Verifique o APK e as permissões do Android."
            } finally {
                busy = false
            }
        }
    }

    fun exit() {
        activity.finish()
    }
}
