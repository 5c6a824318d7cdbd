/*
 * Re-downloads the installed playlist on the IO dispatcher, reimporting only when the server
 * reports a change. The stored source picks the path: the XC marker rebuilds the URL from saved
 * credentials after an access check, while an http(s) source is fetched as is. Validators saved
 * for that URL from the last import go with the request, and new ones are saved only after a
 * successful import.
 */
package br.com.pelratro.player

import android.content.Context
import java.io.InputStreamReader
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Recarrega a lista instalada aplicando ETag/Last-Modified. */
object PlaylistRefresh {
    /**
     * count is the stored total when unchanged, otherwise the entry count the import returned.
     */
    data class Result(val count: Int, val unchanged: Boolean)

    suspend fun refresh(context: Context, onStatus: (String) -> Unit = {}): Result = withContext(Dispatchers.IO) {
        M3uStorage(context).use { storage ->
            storage.initialize()
            val current = storage.summary()
            require(current.total > 0) { "Não há uma lista instalada para atualizar." }

            // Both the credential read and the URL choice key on the same marker, so xcPortal is
            // non-null exactly on the XC path.
            val xcPortal = if (current.source == "xc://local") XcVault.read(context) else null
            val url = if (current.source == "xc://local") {
                requireNotNull(xcPortal) { "Credenciais XC não disponíveis. Faça login novamente." }
                onStatus("Verificando a assinatura XC...")
                XcClient.checkAccessForPlaylist(xcPortal)
                xcPortal.playlistUrl()
            } else {
                check(current.source.startsWith("https://", true) || current.source.startsWith("http://", true)) {
                    "Fonte antiga sem endereço atualizável. Conecte-se novamente com código, usuário e senha."
                }
                current.source
            }
            // XC lists keep the marker as their source so the next refresh takes the XC path
            // again.
            val storedSource = if (xcPortal != null) "xc://local" else url
            // May be null, in which case both validators passed to the fetch are null.
            val validators = storage.refreshValidators(url)
            onStatus("Consultando alterações da playlist...")
            val fetch = if (xcPortal != null) {
                XcPlaylistFallback.fetch(xcPortal, validators?.etag, validators?.lastModified)
            } else {
                M3uLoader.fetch(url, validators?.etag, validators?.lastModified)
            }
            fetch.use {
                // Returning here leaves the stored data and the old validators untouched.
                if (it.notModified) {
                    onStatus("O servidor confirmou que a lista não mudou.")
                    return@withContext Result(current.total, true)
                }
                val stream = requireNotNull(it.stream) { "Servidor não forneceu a playlist." }
                // let only orders the status message before the import; its Unit value is ignored.
                val count = onStatus("Baixando e organizando conteúdo...").let { _ ->
                    InputStreamReader(stream, Charsets.UTF_8).buffered(131072).use { reader ->
                        storage.import(
                            reader = reader,
                            sourceUrl = url,
                            label = current.label,
                            source = storedSource,
                            onStage = { stage ->
                                if (stage == PlaylistImportStage.INDEXING) {
                                    onStatus("Indexando catálogo para navegação rápida...")
                                }
                            },
                            onProgress = { entries -> onStatus("Organizando catálogo: $entries itens...") },
                        )
                    }
                }
                // Saved after the import completes, so a failed import never records validators
                // for content that was not stored.
                storage.storeRefreshValidators(url, it.etag, it.lastModified)
                Result(count, false)
            }
        }
    }
}
