package br.com.pelratro.player

import android.content.Context

/**
 * Snapshot síncrono do catálogo: resumo, total de séries e estatísticas do perfil.
 */
fun loadSnapshot(ctx: Context): Triple<CatalogSummary, Int, Pair<Int, Int>> {
    // All three reads share one storage instance, which use closes even on failure.
    return M3uStorage(ctx).use { storage ->
        val summary = storage.summary()
        val seriesCount = storage.seriesCount()
        val stats = storage.profileStats()
        Triple(summary, seriesCount, stats)
    }
}
