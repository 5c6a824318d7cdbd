package br.com.pelratro.player

import androidx.media3.exoplayer.offline.Download

object OrbitaDownload {
    /** 0..100; an unknown percentage (-1) counts as 0. */
    fun percent(download: Download): Int = download.percentDownloaded.coerceIn(0f, 100f).toInt()

    /** The size downloaded so far, blank when unknown. */
    fun sizeLabel(download: Download): String =
        if (download.bytesDownloaded < 0L) "" else OrbitaDownloadSpeed.sizeLabel(download.bytesDownloaded)
}
