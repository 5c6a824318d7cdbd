/*
 * Divides the download's percentage by 100, so 45 percent becomes 0.45 progress.
 */
package br.com.pelratro.player

import androidx.media3.exoplayer.offline.Download

private class DownloadProgress(
    private val download: Download
) : () -> Float {
    override fun invoke(): Float = download.percentDownloaded / 100f
}
