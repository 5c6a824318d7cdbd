/*
 * Central offline-download service object that lazily builds one shared Repository: a media cache
 * that never evicts on its own, an HTTP source, a fixed-size HLS segment thread pool and a Media3
 * DownloadManager that starts paused. A monitor on that repository re-runs every 30 seconds and,
 * through the manager's own looper thread, stops downloads from another list or that need more
 * space, then resumes or pauses the whole queue depending on account access. enqueue checks the
 * entry, reserves its id in the lock-guarded pending set and hands a request to
 * OrbitaDownloadService, either directly or, for HLS, after DownloadHelper has resolved its
 * tracks. Every failure path after a reservation removes the id from pending. Messages for the
 * caller are posted to the main thread, and offlinePlayer plays only what is already in the cache.
 */
package br.com.pelratro.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.StatFs
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.PlaceholderDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object OrbitaOffline {
    private const val MEDIA_CACHE_FOLDER = "offline_media_v1"
    private const val CHANNEL = "orbita_offline_transfers"
    private const val PREFS = "orbita_offline_preferences"
    /**
     * 600 × 1024 × 1024 = 629,145,600 bytes must be free before a download is checked, started,
     * recreated, resumed or retried.
     */
    internal const val MIN_FREE_BYTES = 600L * 1024L * 1024L
    /**
     * 180 MiB = 188,743,680 bytes; below this the monitor stops queued and active downloads with
     * STOP_LOW_SPACE, and StorageInfo keeps this much back.
     */
    private const val EMERGENCY_FREE_BYTES = 180L * 1024L * 1024L
    /**
     * Stop reasons the monitor sets on downloads; any nonzero stop reason keeps a download stopped
     * in Media3 until it is cleared.
     */
    private const val STOP_SOURCE_CHANGED = 72
    const val STOP_LOW_SPACE = 73

    /**
     * id is the request id, which is the URL hash from idFor, and title and kind are parsed back
     * from the request data by titleOf.
     */
    data class Item(
        val id: String,
        val title: String,
        val kind: MediaKind,
        val download: Download
    )

    data class StorageInfo(
        val freeBytes: Long,
        val cacheBytes: Long
    ) {
        /**
         * Free space minus the emergency reserve, never negative: 1 GiB free gives 1,073,741,824 −
         * 188,743,680 = 884,998,144 bytes, while 100 MiB free gives 0.
         */
        val freeForVideoBytes: Long
            get() = (freeBytes - EMERGENCY_FREE_BYTES).coerceAtLeast(0L)
    }

    /**
     * Built once through repo(). Kotlin initializes these properties in declaration order, so
     * segmentExecutor must precede manager, and manager must precede managerThread and the monitor
     * that use it.
     */
    private class Repository(context: Context) {
        private val app = context.applicationContext
        private val database = StandaloneDatabaseProvider(app)
        /**
         * With NoOpCacheEvictor nothing is evicted for size; cached media stays until its download
         * is removed.
         */
        val cache = SimpleCache(
            File(app.filesDir, MEDIA_CACHE_FOLDER),
            NoOpCacheEvictor(),
            database
        )
        /**
         * Cross-protocol redirects are refused, so a redirect between http and https fails the
         * request instead of being followed.
         */
        val http = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setAllowCrossProtocolRedirects(false)
        /**
         * Core and maximum size start equal and the queue is unbounded, so the pool stays at the
         * configured worker count and extra segment tasks wait in the queue.
         */
        private val segmentExecutor = ThreadPoolExecutor(
            OfflineTransferTuning.hlsWorkers(fastHls(app)),
            OfflineTransferTuning.hlsWorkers(fastHls(app)),
            0L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(),
            ThreadFactory { runnable -> Thread(runnable, "orbita-offline-segment") }
        )
        val manager = DownloadManager(app, database, cache, http, segmentExecutor).apply {
            maxParallelDownloads = OfflineTransferTuning.parallelVideos(allowTwoSimultaneous(app))
            // Wi-Fi-only maps to NETWORK_UNMETERED, otherwise any connected network satisfies the
            // requirement.
            requirements = Requirements(if (wifiOnly(app)) Requirements.NETWORK_UNMETERED else Requirements.NETWORK)
            // Stays paused until the access monitor allows downloads.
            pauseDownloads()
        }

        fun configureHlsWorkers(enabled: Boolean) {
            val workers = OfflineTransferTuning.hlsWorkers(enabled)
            // The order keeps core never above maximum during the change, which ThreadPoolExecutor
            // rejects: going from 4 to 2 sets core 2 then maximum 2, going from 2 to 4 raises
            // maximum to 4 before core.
            synchronized(segmentExecutor) {
                if (workers > segmentExecutor.maximumPoolSize) {
                    segmentExecutor.maximumPoolSize = workers
                }
                segmentExecutor.corePoolSize = workers
                if (workers < segmentExecutor.maximumPoolSize) {
                    segmentExecutor.maximumPoolSize = workers
                }
            }
        }

        // The manager is not thread-safe: the monitor hands its changes to the manager's own thread.
        private val managerThread = Handler(manager.applicationLooper)

        // Every 30 seconds revalidates access, source and free space for the queued downloads.
        private val accessMonitor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "orbita-offline-validity").apply { isDaemon = true }
        }.also { scheduler ->
            scheduler.scheduleAtFixedRate({
                // The first run happens immediately (initial delay 0) and then every 30 seconds.
                // Every manager change is posted to managerThread instead of being called from
                // this daemon thread.
                try {
                    // Without internet the whole queue is paused and no per-download checks run
                    // this round.
                    if (!OrbitaOfflineAccess.hasInternet(app)) {
                        managerThread.post { manager.pauseDownloads() }
                        return@scheduleAtFixedRate
                    }
                    // Free space is read once per round and compared against the 180 MiB emergency
                    // floor, not the 600 MB start threshold.
                    val lowSpace = freeBytes(app) < EMERGENCY_FREE_BYTES
                    var hasDownloadWork = false
                    manager.downloadIndex.getDownloads().use { cursor ->
                        while (cursor.moveToNext()) {
                            val download = cursor.download
                            val terminal = download.state == Download.STATE_COMPLETED ||
                                download.state == Download.STATE_FAILED ||
                                download.state == Download.STATE_REMOVING ||
                                download.state == Download.STATE_RESTARTING
                            // Completed, failed, removing and restarting downloads are left alone;
                            // only queued, downloading and stopped ones are checked.
                            if (terminal) continue
                            // A download from another list is stopped with STOP_SOURCE_CHANGED and
                            // does not count as pending work.
                            if (!belongsToActiveSource(app, download.request)) {
                                managerThread.post { manager.setStopReason(download.request.id, STOP_SOURCE_CHANGED) }
                                continue
                            }
                            // Under low space only running or queued downloads get STOP_LOW_SPACE;
                            // already stopped ones keep their current stop reason.
                            if (lowSpace && (
                                    download.state == Download.STATE_QUEUED ||
                                        download.state == Download.STATE_DOWNLOADING
                                    )
                            ) {
                                managerThread.post { manager.setStopReason(download.request.id, STOP_LOW_SPACE) }
                                continue
                            }
                            if (download.state == Download.STATE_QUEUED ||
                                download.state == Download.STATE_DOWNLOADING
                            ) {
                                hasDownloadWork = true
                            }
                        }
                    }
                    // With live work the access is checked online, otherwise the cached result is
                    // enough; the queue is resumed only when it is allowed.
                    val accessAllowed = if (hasDownloadWork) {
                        OrbitaOfflineAccess.online(app).allowed
                    } else {
                        OrbitaOfflineAccess.cached(app).allowed
                    }
                    managerThread.post { if (accessAllowed) manager.resumeDownloads() else manager.pauseDownloads() }
                } catch (_: Exception) {
                    // Any error, including an unreadable index, pauses the queue rather than
                    // leaving it running unchecked.
                    managerThread.post { manager.pauseDownloads() }
                }
            }, 0, 30, TimeUnit.SECONDS)
        }
    }

    @Volatile
    private var repository: Repository? = null
    private val lock = Any()
    /**
     * Ids reserved by enqueue whose add request has not yet shown up in the download index;
     * guarded by lock.
     */
    private val pending = mutableSetOf<String>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Double-checked creation: the second null check inside the lock stops two threads from each
     * building a cache on the same folder.
     */
    private fun repo(context: Context): Repository = repository ?: synchronized(lock) {
        repository ?: Repository(context).also { repository = it }
    }

    fun manager(context: Context): DownloadManager = repo(context).manager

    fun wifiOnly(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean("wifi_only", true)

    fun allowTwoSimultaneous(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean("two_simultaneous", false)

    fun fastHls(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean("fast_hls_segments", true)

    fun setFastHls(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("fast_hls_segments", enabled).apply()
        repo(context).configureHlsWorkers(enabled)
    }

    fun setAllowTwoSimultaneous(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("two_simultaneous", enabled).apply()
        manager(context).maxParallelDownloads = OfflineTransferTuning.parallelVideos(enabled)
    }

    fun setWifiOnly(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("wifi_only", enabled).apply()
        DownloadService.sendSetRequirements(
            context,
            OrbitaDownloadService::class.java,
            Requirements(if (enabled) Requirements.NETWORK_UNMETERED else Requirements.NETWORK),
            false
        )
    }

    /**
     * Lowercase hex of the SHA-256 of the URL, always 64 characters, so the same URL always maps
     * to the same download id and reserve can spot duplicates.
     */
    fun idFor(url: String): String = MessageDigest.getInstance("SHA-256")
        .digest(url.toByteArray(StandardCharsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Three lines of UTF-8: the kind name, the title with newlines turned into spaces and cut to
     * 180 characters, and source-sha256= followed by the fingerprint, so titleOf's split on the
     * first two newlines stays aligned.
     */
    fun meta(title: String, kind: MediaKind, sourceFingerprint: String): ByteArray =
        "${kind.name}\n${title.replace('\n', ' ').take(180)}\nsource-sha256=$sourceFingerprint"
            .toByteArray(StandardCharsets.UTF_8)

    private fun titleOf(request: DownloadRequest): Pair<MediaKind, String> {
        // Limit 3 keeps the source line whole. An unknown or missing kind falls back to MOVIE, and
        // a blank or missing title falls back to a fixed label.
        val parts = String(request.data, StandardCharsets.UTF_8).split('\n', limit = 3)
        val kind = runCatching { MediaKind.valueOf(parts.firstOrNull().orEmpty()) }
            .getOrDefault(MediaKind.MOVIE)
        val title = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: "Vídeo offline"
        return kind to title
    }

    fun belongsToActiveSource(context: Context, request: DownloadRequest): Boolean {
        val sourceTag = OfflineSecurityRules.sourceTag(request.data)
        // Data that carries a tag which cannot be read is rejected outright instead of being
        // treated as untagged.
        if (OfflineSecurityRules.hasExplicitTag(request.data) && sourceTag == null) return false
        return OrbitaOfflineAccess.belongsToCurrentSource(context, sourceTag, request.uri.toString())
    }

    @Throws(IOException::class)
    fun all(context: Context): List<Item> {
        val result = mutableListOf<Item>()
        manager(context).downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val download = cursor.download
                val (kind, title) = titleOf(download.request)
                result += Item(download.request.id, title, kind, download)
            }
        }
        // Newest first by start time; failed downloads are included, which is why count and
        // reserve filter them out.
        return result.sortedByDescending { it.download.startTimeMs }
    }

    /** The page's poll: every download, or none when the index cannot be read. */
    suspend fun items(activity: ComponentActivity): List<Item> = NextDownloadsLoader(activity).load()

    /** For a kids profile: only downloads whose playlist entry the kids rules and the profile allow. */
    suspend fun filterForActiveProfile(activity: ComponentActivity, list: List<Item>): List<Item> =
        AllowedDownloadsLoader(activity, list).load()

    suspend fun storageInfo(activity: ComponentActivity): StorageInfo? = StorageLoader(activity).load()

    /** Ids of the downloads that belong to the active list, so they may be played. */
    suspend fun permittedIds(activity: ComponentActivity, list: List<Item>): Set<String> =
        PermittedIdsLoader(mutableStateOf(list), activity).load()

    /** The status label the downloads page switches on. */
    fun state(download: Download): String = when (download.state) {
        // STATE_RESTARTING and any other state fall through to the else label.
        Download.STATE_COMPLETED -> "Concluído"
        Download.STATE_DOWNLOADING -> "Baixando"
        Download.STATE_FAILED -> "Falhou"
        Download.STATE_QUEUED -> "Aguardando"
        Download.STATE_STOPPED -> "Pausado"
        Download.STATE_REMOVING -> "Excluindo"
        else -> "Preparando"
    }

    /**
     * Queues a failed download again from its stored request; false when it is gone, belongs to
     * another list, space is short or the service cannot be reached.
     */
    fun recreate(context: Context, id: String): Boolean = runCatching {
        // Inside the inline runCatching this return leaves recreate itself with false; an
        // IOException from the index becomes false through getOrDefault.
        val failed = manager(context).downloadIndex.getDownload(id) ?: return false
        // The source and free-space checks run before anything is sent, so a failed download from
        // another list is never queued again.
        if (!belongsToActiveSource(context, failed.request) || freeBytes(context) < MIN_FREE_BYTES) return false
        DownloadService.sendAddDownload(context, OrbitaDownloadService::class.java, failed.request, false)
        true
    }.getOrDefault(false)

    @Throws(IOException::class)
    fun complete(context: Context, id: String): Download? = manager(context).downloadIndex
        .getDownload(id)
        ?.takeIf { it.state == Download.STATE_COMPLETED }

    @Throws(IOException::class)
    private fun reserve(context: Context, id: String): String? = synchronized(lock) {
        // Runs under lock so that two concurrent enqueue calls cannot both pass the duplicate and
        // capacity checks for the same slot; the index is read while the lock is held.
        val stored = all(context).filterNot { it.download.state == Download.STATE_FAILED }
        // Ids now present in the index no longer need a reservation; removing them here keeps them
        // from being counted twice against capacity.
        pending.removeAll(stored.map { it.id }.toSet())
        when {
            stored.any { it.id == id } -> "Este conteúdo já está nos downloads."
            id in pending -> "Este conteúdo já está nos downloads."
            // Capacity counts both stored non-failed downloads and reservations still in flight.
            !OfflineSecurityRules.hasCapacity(stored.size, pending.size) ->
                "Limite de ${OfflineSecurityRules.MAX_ITEMS} downloads. Exclua um título antes de baixar outro."
            else -> {
                pending += id
                null
            }
        }
    }

    @Throws(IOException::class)
    fun count(context: Context): Int = all(context).count { it.download.state != Download.STATE_FAILED }

    private fun freeBytes(context: Context): Long =
        StatFs(context.filesDir.absolutePath).availableBytes

    /**
     * cacheBytes is the cache's own size, so it includes partial and completed downloads alike.
     */
    fun storage(context: Context): StorageInfo =
        StorageInfo(freeBytes = freeBytes(context), cacheBytes = repo(context).cache.cacheSpace)

    fun supportsHlsQuality(url: String): Boolean = isHls(url)

    fun check(entry: M3uEntry, kind: MediaKind, context: Context): String? {
        if (kind == MediaKind.LIVE) return "Canais ao vivo não podem ser salvos como filmes."
        val uri = Uri.parse(entry.url)
        if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrEmpty()) {
            return "Somente links HTTP(S) são aceitos para download."
        }
        // Returns the first problem as a message, or null when the entry may be downloaded.
        if (freeBytes(context) < MIN_FREE_BYTES) return "Pouco espaço livre. Libere ao menos 600 MB para iniciar."
        return null
    }

    private fun isHls(url: String): Boolean = Uri.parse(url)
        .path.orEmpty()
        .lowercase(Locale.ROOT)
        .endsWith(".m3u8")

    fun enqueue(
        context: Context,
        entry: M3uEntry,
        kind: MediaKind,
        quality: OfflineDownloadQuality = OfflineDownloadQuality.AUTO,
        report: (String) -> Unit
    ) {
        // The profile and PIN checks run on the caller's thread before any background work, so a
        // blocked entry never takes a reservation.
        if (!ParentalControl.permittedByProfile(context, entry)) {
            report("Conteúdo indisponível para a classificação deste perfil.")
            return
        }
        if (ParentalControl.isAdult(entry) && !ParentalControl.unlocked()) {
            report("Conteúdo +18: desbloqueie com o PIN parental antes do download.")
            return
        }
        check(entry, kind, context)?.let {
            report(it)
            return
        }
        // The application context is kept so the background job and the HLS callbacks do not hold
        // on to an activity.
        val safeContext = context.applicationContext
        jobs.launch {
            // Access is checked online before reserving; a denial returns early with nothing to
            // release.
            val access = OrbitaOfflineAccess.online(safeContext)
            if (!access.allowed) {
                feedback(report, access.reason)
                return@launch
            }
            val id = idFor(entry.url)
            // A failure to read the index becomes a conflict message, so nothing is queued;
            // reserve only adds to pending when it returns null.
            val conflict = runCatching { reserve(safeContext, id) }
                .fold(onSuccess = { it }, onFailure = { "Não foi possível consultar a fila de downloads." })
            if (conflict != null) {
                feedback(report, conflict)
                return@launch
            }
            val uri = Uri.parse(entry.url)
            // The fingerprint written into the request data must match the one cached for the
            // current list; a blank or mismatched fingerprint releases the reservation.
            if (
                access.sourceFingerprint.isBlank() ||
                access.sourceFingerprint != OrbitaOfflineAccess.cached(safeContext).sourceFingerprint
            ) {
                synchronized(lock) { pending.remove(id) }
                feedback(report, "A lista mudou. Valide a conta novamente para baixar.")
                return@launch
            }
            val metadata = meta(entry.name, kind, access.sourceFingerprint)
            // Non-HLS URLs are sent as a single progressive request with no track preparation.
            if (!isHls(entry.url)) {
                try {
                    val request = DownloadRequest.Builder(id, uri).setData(metadata).build()
                    DownloadService.sendAddDownload(
                        safeContext,
                        OrbitaDownloadService::class.java,
                        request,
                        false
                    )
                    feedback(report, "Download adicionado à fila (${OfflineSecurityRules.MAX_ITEMS} no máximo).")
                } catch (_: Exception) {
                    synchronized(lock) { pending.remove(id) }
                    feedback(report, "Não foi possível iniciar o download.")
                }
                return@launch
            }
            try {
                val mediaItem = MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType("application/x-mpegURL")
                    .build()
                // DownloadHelper downloads the playlist through the same HTTP factory, with its
                // timeouts and redirect rule, to learn which tracks exist.
                val helper = DownloadHelper.forMediaItem(safeContext, mediaItem, repo(safeContext).http)
                helper.prepare(object : DownloadHelper.Callback {
                    override fun onPrepared(prepared: DownloadHelper, tracksInfoAvailable: Boolean) {
                        try {
                            // Each early exit in this callback releases the reservation first, so
                            // the same URL can be tried again.
                            if (!tracksInfoAvailable) {
                                synchronized(lock) { pending.remove(id) }
                                feedback(report, "Não foi possível identificar as faixas HLS deste vídeo.")
                                return
                            }
                            // Access is checked again from cache because preparing may take a
                            // while; a changed fingerprint means the list was switched in the
                            // meantime.
                            val freshAccess = OrbitaOfflineAccess.cached(safeContext)
                            if (!freshAccess.allowed ||
                                freshAccess.sourceFingerprint != access.sourceFingerprint
                            ) {
                                synchronized(lock) { pending.remove(id) }
                                feedback(report, "Validação da lista expirada. Conecte-se para renovar.")
                                return
                            }
                            // Space is checked again after preparing, in case it dropped since
                            // check ran before the job.
                            if (freeBytes(safeContext) < MIN_FREE_BYTES) {
                                synchronized(lock) { pending.remove(id) }
                                feedback(report, "Espaço insuficiente. Libere ao menos 600 MB e tente novamente.")
                                return
                            }
                            // With a limited quality every period's selection is replaced by the
                            // best track within maxWidth × maxHeight; AUTO keeps the helper's
                            // default selection.
                            if (quality.isLimited) {
                                val parameters = DefaultTrackSelector.Parameters.Builder(safeContext)
                                    .setMaxVideoSize(quality.maxWidth, quality.maxHeight)
                                    .build()
                                for (period in 0 until prepared.periodCount) {
                                    prepared.replaceTrackSelections(period, parameters)
                                }
                            }
                            // The request carries the chosen tracks together with the same id and
                            // metadata used for progressive downloads.
                            val request = prepared.getDownloadRequest(id, metadata)
                            DownloadService.sendAddDownload(
                                safeContext,
                                OrbitaDownloadService::class.java,
                                request,
                                false
                            )
                            feedback(
                                report,
                                if (quality.isLimited) {
                                    "HLS enfileirado: até ${quality.label} (se disponível)."
                                } else {
                                    "Download HLS adicionado à fila."
                                }
                            )
                        } catch (_: Exception) {
                            synchronized(lock) { pending.remove(id) }
                            feedback(report, "Não foi possível preparar o download HLS.")
                        } finally {
                            // The helper is released on every path out of onPrepared, including
                            // the early returns and the catch.
                            prepared.release()
                        }
                    }

                    // A prepare error releases both the reservation and the helper before
                    // reporting.
                    override fun onPrepareError(prepared: DownloadHelper, error: IOException) {
                        synchronized(lock) { pending.remove(id) }
                        prepared.release()
                        feedback(report, "Fonte HLS indisponível, protegida ou não compatível.")
                    }
                })
            } catch (_: Exception) {
                synchronized(lock) { pending.remove(id) }
                feedback(report, "Não foi possível preparar o vídeo para download.")
            }
        }
    }

    private fun feedback(report: (String) -> Unit, value: String) {
        // Always delivers the message on the main thread, whatever thread the caller is on.
        jobs.launch(Dispatchers.Main) { report(value) }
    }

    fun pause(context: Context, id: String) {
        // A nonzero stop reason stops the download through the service without removing it; resume
        // clears it again.
        DownloadService.sendSetStopReason(context, OrbitaDownloadService::class.java, id, 1, false)
    }

    fun resume(context: Context, id: String, report: (String) -> Unit = {}) {
        val safeContext = context.applicationContext
        jobs.launch {
            val access = OrbitaOfflineAccess.online(safeContext)
            withContext(Dispatchers.Main) { report(access.reason) }
            if (!access.allowed) return@launch
            // A download that cannot be read, is missing or belongs to another list ends the
            // resume with one message.
            runCatching { manager(safeContext).downloadIndex.getDownload(id) }
                .getOrNull()
                ?.takeIf { belongsToActiveSource(safeContext, it.request) }
                ?: run {
                    withContext(Dispatchers.Main) {
                        report("Este download pertence a outra lista ou não foi encontrado.")
                    }
                    return@launch
                }
            if (freeBytes(safeContext) < MIN_FREE_BYTES) {
                withContext(Dispatchers.Main) { report("Libere pelo menos 600 MB antes de retomar o download.") }
                return@launch
            }
            // Clearing the stop reason lets the manager run the download again, as long as the
            // monitor has not paused the whole queue.
            runCatching {
                DownloadService.sendSetStopReason(
                    safeContext,
                    OrbitaDownloadService::class.java,
                    id,
                    Download.STOP_REASON_NONE,
                    false
                )
            }.onFailure {
                withContext(Dispatchers.Main) { report("Não foi possível retomar o download.") }
            }
        }
    }

    fun retryFailed(context: Context, id: String, report: (String) -> Unit = {}) {
        val safeContext = context.applicationContext
        jobs.launch {
            val access = OrbitaOfflineAccess.online(safeContext)
            withContext(Dispatchers.Main) { report(access.reason) }
            if (!access.allowed) return@launch
            val retryable = runCatching { manager(safeContext).downloadIndex.getDownload(id) }
                .getOrNull()
                ?.takeIf {
                    it.state == Download.STATE_FAILED && belongsToActiveSource(safeContext, it.request)
                } ?: return@launch
            if (freeBytes(safeContext) < MIN_FREE_BYTES) {
                withContext(Dispatchers.Main) { report("Libere pelo menos 600 MB antes de tentar novamente.") }
                return@launch
            }
            // Adding the stored request again turns the failed download into a queued one; a
            // stop reason alone never restarts it.
            val restarted = runCatching {
                DownloadService.sendAddDownload(
                    safeContext,
                    OrbitaDownloadService::class.java,
                    retryable.request,
                    false
                )
            }
            withContext(Dispatchers.Main) {
                report(if (restarted.isSuccess) "" else "Não foi possível reativar o download com falha.")
            }
        }
    }

    fun remove(context: Context, id: String) {
        // The reservation is dropped first so the same URL can be enqueued again once removal is
        // requested.
        synchronized(lock) { pending.remove(id) }
        DownloadService.sendRemoveDownload(context, OrbitaDownloadService::class.java, id, false)
    }

    fun offlinePlayer(context: Context, preferSoftwareDecoder: Boolean = false): ExoPlayer {
        // The upstream source is a placeholder and the write sink is null, so playback reads only
        // cached bytes and anything not downloaded fails instead of being fetched.
        val dataSource = CacheDataSource.Factory()
            .setCache(repo(context).cache)
            .setUpstreamDataSourceFactory(PlaceholderDataSource.FACTORY)
            .setCacheWriteDataSinkFactory(null)
        val renderersFactory = OrbitaDecoderRecovery.renderers(context, preferSoftwareDecoder)
        return ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(context).setDataSourceFactory(dataSource))
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
    }

    fun notificationHelper(context: Context): DownloadNotificationHelper {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not duplicate it, so this is safe to run
        // each time a helper is built; low importance keeps the transfer notifications silent.
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Downloads ÓRBITA",
                NotificationManager.IMPORTANCE_LOW
            )
        )
        return DownloadNotificationHelper(context, CHANNEL)
    }
}
