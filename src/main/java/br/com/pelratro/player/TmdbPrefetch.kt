/*
 * Fetches TMDB details for catalog entries in two ways: on demand when a title is shown, through
 * visible, or in a background sweep launched by start. Both paths queue poster downloads for what
 * they find. They share semaphores to throttle lookups. Each speculative step re-checks
 * speculativeAllowed, which combines the foreground flag, low-RAM state, power-save mode and an
 * unmetered, validated Wi-Fi test. The running flag keeps a single sweep active, scanOffset
 * carries the sweep position between runs, and queuedCovers drops duplicate cover downloads from
 * both paths.
 */
package br.com.pelratro.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Pré-carrega metadados TMDB em segundo plano para deixar os cartazes prontos
 * quando a tela seguinte for exibida. Funciona apenas com Wi-Fi e sem medidor.
 * O trabalho é limitado por quantidade e intervalo:
 *
 * - no máximo 30 itens enriquecidos por execução;
 * - atraso fixo entre cada chamada à API;
 * - rotação do [scanOffset] para que, conforme o catálogo cresce, todos
 *   sejam alcançados ao longo de várias sessões (sem repetir sempre os
 *   mesmos primeiros itens);
 * - após uma falha, espera antes de seguir para o próximo item.
 */
object TmdbPrefetch {
    /**
     * Set by compareAndSet in start and cleared in its finally block, so calling start while a
     * sweep is active returns at once.
     */
    private val running = AtomicBoolean(false)
    /**
     * On-screen lookups and the background sweep draw on these same permits, so they compete with
     * each other.
     */
    private val visibleSemaphore = Semaphore(3)
    /**
     * Used instead of visibleSemaphore on low-RAM devices, allowing one on-screen lookup at a
     * time.
     */
    private val lowRamSemaphore = Semaphore(1)
    private val coverSemaphore = Semaphore(2)
    /**
     * Holds poster URLs whose download is pending or running; every access synchronizes on the set
     * because IO coroutines touch it concurrently.
     */
    private val queuedCovers = mutableSetOf<String>()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Written by foreground() and read from IO threads, hence volatile.
     */
    @Volatile private var foreground = false
    private fun speculativeAllowed(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return OrbitaResourceRules.allowSpeculative(
            foreground = foreground,
            lowRam = TvDeviceSupport.isLowRamDevice(context),
            powerSave = powerManager?.isPowerSaveMode == true,
            unmeteredValidatedWifi = onWifi(context)
        )
    }

    private fun queueCover(context: Context, poster: String) {
        if(!speculativeAllowed(context)) return
        // The add runs only while the set is under the limit, and it returns false for a URL
        // already queued, so both overflow and duplicates are dropped.
        val accepted = synchronized(queuedCovers) { queuedCovers.size < OrbitaResourceRules.COVER_QUEUE_LIMIT && queuedCovers.add(poster) }
        if(!accepted) return
        scope.launch {
            try {
                coverSemaphore.withPermit {
                    // Checked again after the permit wait, since network or power state may have
                    // changed meanwhile.
                    if(speculativeAllowed(context)) {
                        runCatching { TmdbOfflineCache.prefetchCover(context, poster) }
                    }
                }
            } finally {
                // Removal in finally frees the slot even if the download fails or the coroutine is
                // cancelled.
                synchronized(queuedCovers) { queuedCovers.remove(poster) }
            }
        }
    }

    fun foreground(active: Boolean){ foreground = active }
    suspend fun visible(context: Context, entry: M3uEntry, kind: MediaKind): TmdbDetails? {
        // Live channels, entries blocked by the profile, and adult entries while parental control
        // is locked get no metadata.
        if(kind == MediaKind.LIVE || !ParentalControl.permittedByProfile(context, entry) || ParentalControl.isAdult(entry) && !ParentalControl.unlocked()) return null
        val cached = TmdbOfflineCache.get(context, entry, kind)
        // A fresh entry is only accepted if it has a cast; otherwise a fetch is attempted.
        if(cached?.fresh == true && cached.details?.cast?.isNotBlank() == true) return cached.details
        val key = OrbitaSecrets.readTmdb(context)
        // Without a key, the possibly stale cached details are returned rather than null.
        if(key.isBlank()) return cached?.details
        val semaphore = if(TvDeviceSupport.isLowRamDevice(context)) lowRamSemaphore else visibleSemaphore
        return semaphore.withPermit {
            // Read again inside the permit because another caller may have filled the cache while
            // this one waited.
            val current = TmdbOfflineCache.get(context, entry, kind)
            if(current?.fresh == true && current.details?.cast?.isNotBlank() == true) current.details
            else {
                // Fallback order is the fetched result, then the cache read inside the permit,
                // then the earlier read.
                val fetched = runCatching { TmdbClient.searchCached(context, entry, kind, key) }.getOrNull() ?: current?.details ?: cached?.details
                fetched?.poster?.takeIf { it.startsWith("https://image.tmdb.org/t/p/") }?.let { queueCover(context.applicationContext, it) }
                fetched
            }
        }
    }

    /**
     * Read and written only inside a sweep, and the running flag prevents sweeps from overlapping.
     */
    private var scanOffset = 0
    private fun onWifi(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return !manager.isActiveNetworkMetered &&
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    fun start(context: Context) {
        val app = context.applicationContext
        // Checking conditions before the compare-and-set avoids claiming running when the sweep
        // would not start.
        if(!speculativeAllowed(app) || !running.compareAndSet(false, true)) return
        scope.launch {
            try {
                val key = OrbitaSecrets.readTmdb(app)
                // This early return still reaches finally, so running is reset.
                if(key.isBlank() || !onWifi(app)) return@launch
                M3uStorage(app).use { storage ->
                    val window = storage.tmdbCandidates(OrbitaResourceRules.PREFETCH_SCAN_LIMIT, scanOffset)
                    var fetched = 0
                    var inspected = 0
                    for(candidate in window) {
                        // inspected counts only candidates reached before stopping, so the next
                        // offset never skips past unexamined entries.
                        if(!speculativeAllowed(app) || fetched >= OrbitaResourceRules.PREFETCH_REQUEST_LIMIT) break
                        inspected++
                        val entry = M3uEntry(candidate.name, candidate.group, "", candidate.logo)
                        if(ParentalControl.isAdult(entry)) continue
                        // Fresh entries are skipped without using the request budget.
                        if(TmdbOfflineCache.get(app, entry, candidate.kind)?.fresh == true) continue
                        try {
                            val details = visibleSemaphore.withPermit {
                                if(speculativeAllowed(app)) TmdbClient.searchCached(app, entry, candidate.kind, key) else null
                            }
                            details?.poster?.let { queueCover(app, it) }
                        } catch(error: Exception) {
                            Log.w("OrbitaTmdb", "Metadados indisponíveis: ${error.javaClass.simpleName}")
                            delay(10_000)
                        }
                        // Counted even when the lookup threw, so failures also consume the budget.
                        fetched += 1
                        delay(1_500)
                    }
                    // exhausted is true only when a short window (under 300) was fully
                    // inspected.
                    scanOffset = OrbitaResourceRules.nextScanOffset(
                        offset = scanOffset,
                        examined = inspected,
                        exhausted = window.size < OrbitaResourceRules.PREFETCH_SCAN_LIMIT && inspected == window.size
                    )
                }
            } catch(error: Exception) {
                Log.w("OrbitaTmdb", "Pré-carregamento encerrado: ${error.javaClass.simpleName}")
            } finally {
                running.set(false)
            }
        }
    }
}
