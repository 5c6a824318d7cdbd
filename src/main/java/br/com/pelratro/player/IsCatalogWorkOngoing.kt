package br.com.pelratro.player

import android.content.Context
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Detecta se existe trabalho de catálogo ativo no unique work do OrbitaCatalogWork.
 *
 * Espera no máximo 3s pela consulta; qualquer falha retorna false.
 */
fun isCatalogWorkOngoing(context: Context): Boolean {
    return try {
        val infos = WorkManager.getInstance(context.applicationContext)
            .getWorkInfosForUniqueWork("orbita.catalog.unique.v168")
            .get(3, TimeUnit.SECONDS)
        infos.any(OrbitaCatalogWork::isActive)
    } catch (e: Throwable) {
        false
    }
}
