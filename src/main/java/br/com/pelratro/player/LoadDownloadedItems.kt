package br.com.pelratro.player

import android.content.Context
import androidx.media3.exoplayer.offline.Download

/**
 * Itens offline com download concluído (estado 3). Lista vazia em erro.
 */
fun loadDownloadedItems(context: Context): List<OrbitaOffline.Item> = runCatching {
    // runCatching catches every Throwable here, so callers never see a failure.
    OrbitaOffline.all(context).filter { it.download.state == Download.STATE_COMPLETED }
}.getOrElse { emptyList() }
