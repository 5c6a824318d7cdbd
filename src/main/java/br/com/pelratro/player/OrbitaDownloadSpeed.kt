/*
 * Turns download progress into speed and time-remaining text. Callers keep the Sample returned by
 * update and pass it back with each new byte count; update smooths the rate, label prints it in
 * Mbps and remaining estimates the time left.
 */
package br.com.pelratro.player

import androidx.media3.exoplayer.offline.Download
import java.util.Locale

object OrbitaDownloadSpeed {
    data class Sample(val bytes: Long, val whenMs: Long, val bytesPerSecond: Double)

    fun update(previous: Sample?, bytes: Long, whenMs: Long): Sample {
        /**
         * The first reading, a byte count going backwards, or a clock that doesn't advance starts
         * a new baseline with zero speed.
         */
        if (previous == null || bytes < previous.bytes || whenMs <= previous.whenMs) {
            return Sample(bytes, whenMs, 0.0)
        }
        val elapsed = whenMs - previous.whenMs
        /**
         * Readings closer than 350 ms return the old Sample unchanged, so the next interval is
         * still measured from that baseline.
         */
        if (elapsed < 350L) return previous

        val instant = (bytes - previous.bytes).coerceAtLeast(0L) * 1000.0 / elapsed
        val smoothed = if (previous.bytesPerSecond <= 0.0) {
            instant
        } else {
            (previous.bytesPerSecond * 0.55) + (instant * 0.45)
        }
        return Sample(bytes, whenMs, smoothed)
    }

    fun label(bytesPerSecond: Double): String {
        if (!bytesPerSecond.isFinite() || bytesPerSecond < 1.0) {
            return "Calculando velocidade..."
        }
        // Converts bytes per second to megabits: 1_450_000 B/s prints as "11.60 Mbps".
        return String.format(Locale.getDefault(), "%.2f Mbps", bytesPerSecond * 8.0 / 1_000_000.0)
    }

    fun format(sample: Sample?): String? = label(sample?.bytesPerSecond ?: 0.0)

    fun formatEta(download: Download, sample: Sample?): String? = remaining(
        sample?.bytesPerSecond ?: 0.0,
        download.bytesDownloaded,
        download.contentLength,
        download.percentDownloaded
    )

    fun sizeLabel(bytes: Long): String {
        if (bytes < 0L) return "indisponível"
        val megabytes = bytes / 1_048_576.0
        return if (megabytes >= 1024.0) {
            String.format(Locale.getDefault(), "%.1f GB", megabytes / 1024.0)
        } else {
            String.format(Locale.getDefault(), "%.0f MB", megabytes)
        }
    }

    fun remaining(bytesPerSecond: Double, downloaded: Long, total: Long, percent: Float = -1f): String? {
        if (!bytesPerSecond.isFinite() || bytesPerSecond < 1024.0 || downloaded < 0L) return null
        val missing = if (total > downloaded && total > 0L) {
            (total - downloaded).toDouble()
        } else if (total > 0L || !percent.isFinite() || percent <= 1f || percent >= 100f || downloaded <= 1_048_576L) {
            return null
        } else {
            downloaded.toDouble() * (100.0 - percent) / percent
        }
        // For example, 150 MiB left at 1 MiB/s gives 150 s, which prints as "~2 min". Rates under
        // 1 KiB/s have already returned null.
        val seconds = (missing / bytesPerSecond).toLong().coerceAtLeast(1L)
        return when {
            seconds < 60L -> "menos de 1 min restante (estimado)"
            seconds < 3_600L -> "~${seconds / 60L} min restantes (estimado)"
            else -> "~${seconds / 3_600L} h ${seconds % 3_600L / 60L} min restantes (estimado)"
        }
    }
}
