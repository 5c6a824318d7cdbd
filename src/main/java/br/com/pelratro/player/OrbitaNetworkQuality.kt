/*
 * Reports network state and measures how well the device reaches the update server. metered and
 * validated wrap platform checks and return a fixed fallback when those checks fail, and
 * waitForNetwork polls validated until it passes or the caller stops wanting it. measure blocks on
 * network I/O. It combines three parts into one Portuguese report string: Android's link bandwidth
 * estimates, the timings of three HEAD requests to the stable manifest, and a ranged download
 * taken from the start of the stable APK.
 */
package br.com.pelratro.player

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.delay

internal object OrbitaNetworkQuality {
    /**
     * Any failure, such as a missing service, counts as metered, so callers get the cautious
     * answer.
     */
    fun metered(context: Context): Boolean =
        runCatching { (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered }
            .getOrDefault(true)

    /**
     * Any failure counts as having no internet.
     */
    fun validated(context: Context): Boolean =
        runCatching { OrbitaOfflineAccess.hasInternet(context) }.getOrDefault(false)

    suspend fun waitForNetwork(context: Context, stillWanted: () -> Boolean): Boolean {
        // Makes 31 checks (attempts 0 through 30) with a 1 second pause between them and none
        // after the last, so it gives up after about 30 seconds.
        for (attempt in 0..30) {
            if (!stillWanted()) return false
            if (validated(context)) return true
            if (attempt < 30) delay(1_000)
        }
        return false
    }

    private fun sample(context: Context): String {
        val release = OrbitaUpdateClient(context).stableForDiagnostic()
            ?: return "Amostra indisponível: sem versão estável."
        // The cap keeps the range inside the file, so a release smaller than MAX_SAMPLE is
        // requested whole.
        val requested = minOf(release.size, OrbitaProbeRules.MAX_SAMPLE)
        val connection = URL(OrbitaUpdateRules.apkUrl(release.code))
            .openConnection() as HttpsURLConnection
        return try {
            // Redirects are not followed, so validRange judges only the first response.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 4_000
            connection.readTimeout = 4_000
            // HTTP ranges are inclusive, so requesting 65536 bytes sends bytes=0-65535.
            connection.setRequestProperty("Range", "bytes=0-${requested - 1}")
            // Asking for identity encoding keeps the received byte count equal to the bytes on the
            // wire.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // The timer starts before responseCode triggers the connection, so the connect and TLS
            // time falls inside elapsed.
            val started = SystemClock.elapsedRealtime()
            if (!OrbitaProbeRules.validRange(
                    connection.responseCode,
                    connection.getHeaderField("Content-Range"),
                    requested,
                    release.size
                )
            ) {
                return "Amostra indisponível: servidor não aceitou o intervalo solicitado."
            }
            var received = 0L
            connection.inputStream.use { stream ->
                val buffer = ByteArray(8 * 1024)
                // Stops after the requested bytes or after 12 seconds, whichever comes first
                while (
                    received < requested &&
                    SystemClock.elapsedRealtime() - started < 12_000L
                ) {
                    // Each read is clamped to the bytes still missing, so received never exceeds
                    // requested.
                    val read = stream.read(buffer, 0, minOf(buffer.size.toLong(), requested - received).toInt())
                    if (read < 0) break
                    received += read
                }
            }
            val elapsed = SystemClock.elapsedRealtime() - started
            // If kbps returns null, the report falls back to the insufficient-sample message.
            OrbitaProbeRules.kbps(received, elapsed)?.let {
                "Transferência medida: $it kb/s (${received / 1024} KiB recebidos, incluindo latência HTTPS)."
            } ?: "Amostra insuficiente para estimar a transferência."
        } finally {
            connection.disconnect()
        }
    }

    fun measure(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return "Sem rede ativa."
        val download = capabilities.linkDownstreamBandwidthKbps
        val upload = capabilities.linkUpstreamBandwidthKbps
        val samples = mutableListOf<Long>()
        repeat(3) {
            val connection = URL(OrbitaUpdateRules.manifestUrl("stable"))
                .openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "HEAD"
                connection.connectTimeout = 4_000
                connection.readTimeout = 4_000
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                val started = SystemClock.elapsedRealtime()
                val code = connection.responseCode
                // Any status below 500, including 4xx, shows the server answered. Other statuses
                // and exceptions simply add no sample.
                if (code in 200..499) {
                    samples.add(SystemClock.elapsedRealtime() - started)
                }
            } catch (_: Exception) {
            } finally {
                connection.disconnect()
            }
        }
        val latency = if (samples.isEmpty()) {
            "Servidor de atualizações sem resposta"
        } else {
            // The index picks the upper middle value. For 30, 45 and 90 ms this gives a median of
            // 45 and a jitter of 60. For two samples, 40 and 50, it gives 50.
            val median = samples.sorted()[samples.size / 2]
            val jitter = samples.maxOrNull()!! - samples.minOrNull()!!
            "Resposta HTTPS: $median ms (mediana); variação $jitter ms"
        }
        // The download sample runs after the latency probes, and any exception it throws becomes a
        // fixed message.
        val transfer = runCatching { sample(context) }
            .getOrElse { "Amostra de download indisponível." }
        return "Estimativa Android: ↓ $download kb/s • ↑ $upload kb/s\n" +
            "$latency • ${samples.size}/3 respostas.\n" +
            transfer + "\nMede o servidor de atualizações, não o vídeo."
    }
}
