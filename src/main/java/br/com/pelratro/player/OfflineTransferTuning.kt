/*
 * Maps transfer choices to concurrency: one or two videos at once, and six or four HLS segment
 * workers.
 */
package br.com.pelratro.player

internal object OfflineTransferTuning {
    const val FAST_SEGMENTS = 6
    const val NORMAL_SEGMENTS = 4

    fun parallelVideos(twoAtOnce: Boolean): Int =
        if (twoAtOnce) 2 else 1

    fun hlsWorkers(fast: Boolean): Int = if (fast) FAST_SEGMENTS else NORMAL_SEGMENTS
}
