package br.com.pelratro.player

import android.content.pm.ServiceInfo
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.workDataOf
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * The worker's body: refreshes the installed list through PlaylistRefresh (conditional GET, XC
 * re-check) while holding OrbitaCatalogWriter.mutex, so it never overlaps a foreground import.
 */
suspend fun orbitaCatalogWorkerDoWork2(worker: OrbitaCatalogWorker): ListenableWorker.Result {
    worker.status("Aguardando a vez de atualizar o catálogo...", 0)
    // Without foreground permission the refresh still runs as ordinary background work.
    runCatching {
        worker.setForeground(
            ForegroundInfo(worker.notificationId, worker.notification("Atualizando a lista..."), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        )
    }
    return try {
        val result = OrbitaCatalogWriter.mutex.withLock {
            worker.checkStopped()
            PlaylistRefresh.refresh(worker.app) { text ->
                worker.checkStopped()
                worker.status(text)
            }
        }
        worker.status("Catálogo pronto: ${result.count} itens", result.count)
        OrbitaCatalogWork.setLibraryHint(worker.app, true)
        ListenableWorker.Result.success(workDataOf("count" to result.count))
    } catch (stopped: CancellationException) {
        throw stopped
    } catch (error: IOException) {
        // A refusal by the XC server is final; other network errors are retried by WorkManager.
        if (error is XcAccessException) ListenableWorker.Result.failure(workDataOf("error" to SafeDiagnostics.message(error, "Não foi possível atualizar a lista")))
        else ListenableWorker.Result.retry()
    } catch (error: Exception) {
        ListenableWorker.Result.failure(workDataOf("error" to SafeDiagnostics.message(error, "Não foi possível atualizar a lista")))
    }
}
