/*
 * Imports a playlist from a panel code or from the list the panel links to this device. It runs on
 * the IO dispatcher and reports progress text through onStatus. byCode resolves the code to a
 * source and checks Xtream credentials when the source type is "xc". It then downloads the Xtream
 * playlist or the plain URL, sending cached validators only when the stored list came from the
 * same source. confirmLink binds the device to the code, either just before the import commits or
 * when the server reports no change. The captured coroutine context is checked for cancellation
 * between network and storage steps.
 */
package br.com.pelratro.player

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object OrbitaImmediateImport {
    suspend fun byCode(
        context: Context,
        code: String,
        user: String,
        password: String,
        onStatus: (String) -> Unit,
    ): Int = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        // Captured so that the non-suspending callbacks passed to storage can still check for
        // cancellation.
        val callContext = coroutineContext
        callContext.ensureActive()
        onStatus("Consultando código no painel...")
        val source = OrbitaReusableCodeClient.resolve(app, "code", user, password, code)
        callContext.ensureActive()
        // portal stays null for any source type other than "xc". A failed checkAccessForPlaylist
        // aborts the whole call before anything is downloaded.
        val portal = source.takeIf { it.type == "xc" }?.let {
            onStatus("Validando usuário e senha no servidor da lista...")
            XcPortal(it.address, user.trim(), password).also(XcClient::checkAccessForPlaylist)
        }
        val url = portal?.playlistUrl() ?: source.address
        callContext.ensureActive()
        onStatus("Recebendo playlist...")
        val count = M3uStorage(app).use { storage ->
            storage.initialize()
            val summary = storage.summary()
            // Xtream lists are stored under a fixed key instead of their playlist URL.
            val sourceKey = if (portal != null) "xc://local" else url
            val sameList = summary.total > 0 && summary.source == sourceKey
            val validators = if (sameList) storage.refreshValidators(url) else null
            val remote = if (portal != null) {
                XcPlaylistFallback.fetch(portal, validators?.etag, validators?.lastModified)
            } else {
                M3uLoader.fetch(url, validators?.etag, validators?.lastModified)
            }
            remote.use { response ->
                callContext.ensureActive()
                if (response.notModified) {
                    // A not-modified reply is only accepted if a matching local list exists.
                    // Otherwise the call fails instead of reporting the count of a different list.
                    require(sameList) { "A lista local não está disponível para reaproveitamento." }
                    confirmLink(callContext, onStatus, app, code, user, password)
                    onStatus("Catálogo já atualizado.")
                    summary.total
                } else {
                    val input = response.stream ?: throw IllegalArgumentException("O servidor não enviou a playlist.")
                    // The reader uses a 256 KiB buffer.
                    val imported = BufferedReader(InputStreamReader(input, Charsets.UTF_8), 256 * 1024).use { reader ->
                        storage.import(
                            reader = reader,
                            sourceUrl = url,
                            label = "Playlist por código",
                            source = sourceKey,
                            onStage = { stage ->
                                callContext.ensureActive()
                                onStatus(
                                    if (stage == PlaylistImportStage.INDEXING) {
                                        "Indexando catálogo..."
                                    } else {
                                        "Organizando canais, filmes e séries..."
                                    },
                                )
                            },
                            onProgress = { parsed ->
                                callContext.ensureActive()
                                onStatus("Organizando catálogo: $parsed itens")
                            },
                            beforeCommit = { confirmLink(callContext, onStatus, app, code, user, password) },
                        )
                    }
                    // Validators are saved only after the import has returned without throwing.
                    storage.storeRefreshValidators(url, response.etag, response.lastModified)
                    imported
                }
            }
        }
        // A zero count fails here, after storage has closed and before the vault or library hint
        // is touched.
        require(count > 0) { "A playlist não contém itens válidos." }
        // Non-Xtream imports clear the vault, so earlier Xtream credentials do not outlive the
        // list that used them.
        if (portal != null) XcVault.save(app, portal) else XcVault.clear(app)
        OrbitaCatalogWork.setLibraryHint(app, true)
        onStatus("Lista carregada: $count itens")
        if (TvLayoutRules.shouldRunBackgroundPrefetch(TvDeviceSupport.isLowRamDevice(app))) {
            TmdbPrefetch.start(app)
        }
        count
    }

    suspend fun fromPanel(
        context: Context,
        onStatus: (String) -> Unit,
    ): Int = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val callContext = coroutineContext
        onStatus("Consultando lista vinculada ao aparelho no painel...")
        val imported = OrbitaAutoProvision.tryImport(
            context = app,
            status = { message, total -> onStatus(if (total > 0) "$message ($total itens)" else message) },
            afterApplied = { callContext.ensureActive() },
        )
        // The exception carries the reason reported by OrbitaAutoProvision.
        if (!imported) throw OrbitaProvisionFailure(OrbitaAutoProvision.failureMessage(app))
        callContext.ensureActive()
        // The total is read back from storage instead of taken from the import callback.
        val total = M3uStorage(app).use { storage ->
            storage.initialize()
            storage.summary().total
        }
        require(total > 0) { "A sincronização terminou sem catálogo válido." }
        OrbitaCatalogWork.setLibraryHint(app, true)
        onStatus("Lista sincronizada: $total itens")
        total
    }

    private fun confirmLink(
        callContext: CoroutineContext,
        onStatus: (String) -> Unit,
        context: Context,
        code: String,
        user: String,
        password: String,
    ) {
        // The checks before and after binding stop a cancelled job from binding or from going on
        // to commit.
        callContext.ensureActive()
        onStatus("Vinculando aparelho ao código no painel...")
        OrbitaCodeBinding.bindAfterImport(context, code, user, password)
        callContext.ensureActive()
    }
}
