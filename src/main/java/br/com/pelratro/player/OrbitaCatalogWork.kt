package br.com.pelratro.player

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Fila do WorkManager para a atualização do catálogo em segundo plano (OrbitaCatalogWorker). */
object OrbitaCatalogWork {
    const val UNIQUE = "orbita.catalog.unique.v168"
    private const val PREFS = "orbita_catalog_work_v168"

    fun isActive(info: WorkInfo?): Boolean =
        info?.state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)

    /** Fast "a library is installed" flag, kept beside the catalogue. */
    fun setLibraryHint(context: Context, present: Boolean) {
        prefs(context).edit().putBoolean("library", present).apply()
    }

    /**
     * Queues one refresh of the installed list, once a network is up. Nothing is queued without a
     * library, and a refresh already queued or running is kept.
     */
    fun enqueue(context: Context) {
        if (!prefs(context).getBoolean("library", false)) return
        val request = OneTimeWorkRequestBuilder<OrbitaCatalogWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag(UNIQUE)
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.KEEP, request)
    }

    /** Older builds queued the worker under other names: cancel whatever is not tagged with UNIQUE. */
    fun retireLegacyQueue(context: Context) = once(context, "retired_legacy") { manager ->
        manager.getWorkInfosByTag(OrbitaCatalogWorker::class.java.name).get(3, TimeUnit.SECONDS)
            .filter { isActive(it) && UNIQUE !in it.tags }
            .forEach { manager.cancelWorkById(it.id) }
    }

    fun retireStalledQueueOn169(context: Context) = retireStalled(context, "retired_stalled_169")

    fun retireStalledQueueOn1717(context: Context) = retireStalled(context, "retired_stalled_1717")

    /** A queue left waiting by those builds never ran again: drop it once, unless it is running now. */
    private fun retireStalled(context: Context, flag: String) = once(context, flag) { manager ->
        val infos = manager.getWorkInfosForUniqueWork(UNIQUE).get(3, TimeUnit.SECONDS)
        if (infos.none { it.state == WorkInfo.State.RUNNING }) manager.cancelUniqueWork(UNIQUE)
    }

    private fun once(context: Context, flag: String, clean: (WorkManager) -> Unit) {
        val prefs = prefs(context)
        if (prefs.getBoolean(flag, false)) return
        runCatching { clean(WorkManager.getInstance(context.applicationContext)) }
            .onSuccess { prefs.edit().putBoolean(flag, true).apply() }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
