/*
 * Builds a diagnostics snapshot and keeps a record of the last playback failure. The failure
 * record lives in private SharedPreferences: an HTTP status, or a VLC failure flag together with
 * the HTTP status seen before it. rememberHttpFailure clears the VLC keys, so the most recent
 * record of either kind is the one reported. collect reads network, catalog, free space, cache,
 * offline downloads and that stored failure. Each part has its own try/catch with a fallback text,
 * so one failing probe still leaves a full OrbitaDiagnosticSnapshot.
 */
package br.com.pelratro.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import androidx.media3.exoplayer.offline.Download
import java.io.File
import java.util.Locale

object OrbitaDiagnostics {
    private const val PREFS = "orbita_diag_local"
    private const val LAST_HTTP = "last_http_status"
    private const val LAST_VLC = "last_vlc_failure"
    private const val LAST_VLC_PREVIOUS_HTTP = "last_vlc_previous_http"

    /**
     * Sets the VLC flag and stores the HTTP status after VlcFailureRules.previousHttp processes
     * it. LAST_HTTP is left untouched, but collect reports the VLC failure ahead of it while the
     * flag is set.
     */
    fun rememberVlcFailure(context: Context, previousHttp: Int) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(LAST_VLC, true)
            .putInt(LAST_VLC_PREVIOUS_HTTP, VlcFailureRules.previousHttp(previousHttp))
            .apply()
    }

    fun rememberHttpFailure(context: Context, status: Int) {
        // Only 4xx and 5xx statuses are stored, so 200 or 302 return without touching the
        // preferences.
        if (status !in 400..599) return
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(LAST_HTTP, status)
            .remove(LAST_VLC)
            .remove(LAST_VLC_PREVIOUS_HTTP)
            .apply()
    }

    /**
     * Drops all three keys, so collect then reports no recorded problem.
     */
    fun clearHttpFailure(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(LAST_HTTP)
            .remove(LAST_VLC)
            .remove(LAST_VLC_PREVIOUS_HTTP)
            .apply()
    }

    /**
     * Returns 0 when nothing is stored, and collect treats 0 as no recorded failure.
     */
    fun lastStatus(context: Context): Int = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getInt(LAST_HTTP, 0)

    /**
     * Negative sizes mean unknown. Locale.US keeps a dot as the decimal separator.
     */
    fun formatBytes(bytes: Long): String {
        if (bytes < 0) return "Indisponível"
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        var unit = 0
        // Divides by 1024 until the value is below 1024 or the TB index is reached. For example,
        // 1_572_864 becomes 1536 and then 1.5, with unit 2, giving "1.5 MB". Beyond TB the number
        // just grows, because unit stops at 4.
        while (value >= 1024 && unit < 4) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, arrayOf("B", "KB", "MB", "GB", "TB")[unit])
    }

    fun collect(context: Context): OrbitaDiagnosticSnapshot {
        val app = context.applicationContext

        val networkState = try {
            val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = manager.activeNetwork
            val capabilities = manager.getNetworkCapabilities(active)
            // The checks run in order: no capabilities, then no internet capability, then
            // validated internet labelled by transport, and otherwise connected but not validated.
            when {
                capabilities == null -> "Sem rede ativa"
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ->
                    "Rede sem acesso à internet"
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ->
                    when {
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi com internet"
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                            "Dados móveis com internet"
                        else -> "Conexão com internet"
                    }
                else -> "Rede conectada; internet não confirmada"
            }
        } catch (_: Exception) {
            "Rede não verificada"
        }

        val catalogSummary = try {
            // use closes the storage even if initialize or summary throws. initialize runs before
            // summary is read.
            M3uStorage(app).use { storage ->
                storage.initialize()
                val summary = storage.summary()
                if (summary.total == 0) "Sem lista importada"
                else "${summary.total} itens • ${summary.live} canais • ${summary.films} filmes • ${summary.series} itens de séries"
            }
        } catch (_: Exception) {
            "Não foi possível ler o catálogo"
        }

        val freeSpace = try {
            val stats = StatFs(app.filesDir.absolutePath)
            formatBytes(stats.availableBytes)
        } catch (_: Exception) {
            "Indisponível"
        }

        val cacheSummary = try {
            var bytes = 0L
            var files = 0
            for (folder in listOf(app.cacheDir, File(app.filesDir, "tmdb_poster_cache"))) {
                // The 20 000 entry limit is shared by both folders.
                for (file in folder.walkTopDown()) {
                    // The counter also counts directories and is never reset, so once it passes
                    // the limit the second folder is skipped after its first entry and the total
                    // is only a lower bound.
                    if (files++ >= 20_000) break
                    if (file.isFile) bytes += file.length()
                }
            }
            "${formatBytes(bytes)} (cache local aproximado, incluindo pôsteres)"
        } catch (_: Exception) {
            "Indisponível"
        }

        val offlineSummary = try {
            val downloads = OrbitaOffline.all(app)
            // Downloads in other states, such as failed or stopped, appear only in the registered
            // total.
            val completed = downloads.count { it.download.state == Download.STATE_COMPLETED }
            val active = downloads.count {
                it.download.state == Download.STATE_DOWNLOADING || it.download.state == Download.STATE_QUEUED
            }
            "$completed concluídos • $active em andamento • ${downloads.size} registrados"
        } catch (_: Exception) {
            "Não foi possível consultar os downloads"
        }

        val preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored VLC failure takes precedence over the stored HTTP status.
        val lastProblem = if (preferences.getBoolean(LAST_VLC, false)) {
            VlcFailureRules.message(preferences.getInt(LAST_VLC_PREVIOUS_HTTP, 0))
        } else {
            val status = lastStatus(app)
            if (status == 0) "Nenhuma registrada"
            else "HTTP $status — ${StreamHttpDiagnostics.describe(status)}"
        }

        return OrbitaDiagnosticSnapshot(networkState, catalogSummary, freeSpace, cacheSummary, offlineSummary, lastProblem)
    }
}
