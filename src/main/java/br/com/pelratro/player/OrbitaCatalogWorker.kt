/*
 * Runs a catalog refresh as a coroutine worker on the IO dispatcher, using
 * OrbitaCatalogWriter.mutex so that only one catalog writer runs at a time. Progress text from
 * PlaylistRefresh goes through status, which publishes WorkManager progress data, logs the time at
 * each stage change and sometimes updates an ongoing notification. Cancellation is checked after
 * the lock is taken and at every progress callback. The result is success with the item count, a
 * retry for ordinary IO errors, or a failure with a message.
 */
package br.com.pelratro.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class OrbitaCatalogWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    val app: Context = context.applicationContext
    private val channel = "orbita_catalog_background"
    /**
     * The foreground info and later notify calls use this same id, so each update replaces the one
     * notification.
     */
    val notificationId = 4893
    /**
     * Set when the worker is constructed and read from the monotonic clock, so the logged stage
     * times count from worker creation.
     */
    private val startElapsed = SystemClock.elapsedRealtime()
    /**
     * Starts empty so the first recognized stage is always logged.
     */
    private var lastDiagnosticStage = ""
    /**
     * Maps progress text to a stage label by its prefix. Text that matches no prefix returns null
     * and is never logged.
     */
    private fun diagnosticStage(text: String): String? = when {
        text.startsWith("Aguardando") -> "inicio"
        text.startsWith("Consultando autorização") || text.startsWith("Consultando cadastro") -> "autorizacao"
        text.startsWith("Validando acesso") -> "validacao"
        text.startsWith("Recebendo playlist") || text.startsWith("Recebendo lista") -> "download"
        text.startsWith("Organizando") -> "importacao"
        text.startsWith("Indexando catálogo") -> "indexacao"
        text.startsWith("Catálogo pronto") -> "concluido"
        else -> null
    }
    /**
     * Creates the channel on every call before building the notification. The notification shows
     * an indeterminate bar, and its text is cut to 80 characters.
     */
    fun notification(text: String): Notification {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(channel, "Atualização de listas", NotificationManager.IMPORTANCE_LOW))
        val open = Intent(app, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        val pi = PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(app, channel).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("ÓRBITA Player • Preparando catálogo").setContentText(text.take(80)).setOnlyAlertOnce(true).setOngoing(true).setContentIntent(pi).setProgress(0, 0, true).build()
    }
    /**
     * Keeps the last count, so callers that pass only text still publish and show it.
     */
    var lastCount = 0
    fun status(text: String, count: Int = lastCount) {
        lastCount = count
        val stage = diagnosticStage(text)
        // Logs only when the stage changes, so repeated messages from the same phase give one
        // timing line.
        if (stage != null && stage != lastDiagnosticStage) {
            lastDiagnosticStage = stage
            Log.i("OrbitaCatalogPerf", "fase=$stage tempo_ms=${SystemClock.elapsedRealtime() - startElapsed}")
        }
        setProgressAsync(Data.Builder().putString("status", text.take(160)).putInt("count", count).build())
        // Notifies only when the count is zero, when it is a multiple of 20000, or when the text
        // starts with "Indexando". For example, 40000 shows "40000 itens processados" but 39999
        // shows nothing. Any error while notifying is swallowed.
        if (count == 0 || count % 20000 == 0 || text.startsWith("Indexando")) runCatching { val m = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager; m.notify(notificationId, notification(if (count>0) "$count itens processados" else text)) }
    }
    /**
     * Throws a cancellation so a stopped worker unwinds out of the refresh and through the rethrow
     * in refreshCatalog.
     */
    fun checkStopped() {
        if (isStopped) throw CancellationException("Importação interrompida pelo sistema")
    }
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) { refreshCatalog() }
    /**
     * The worker's body: refreshes the installed list through PlaylistRefresh (conditional GET, XC
     * re-check) while holding OrbitaCatalogWriter.mutex, so it never overlaps a foreground import.
     */
    private suspend fun refreshCatalog(): ListenableWorker.Result {
        // Count 0 makes this first message also update the notification.
        status("Aguardando a vez de atualizar o catálogo...", 0)
        // Without foreground permission the refresh still runs as ordinary background work.
        runCatching {
            setForeground(
                ForegroundInfo(notificationId, notification("Atualizando a lista..."), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            )
        }
        return try {
            // The lock can be held for a long time by another writer, so the stop check comes
            // right after it is acquired.
            val result = OrbitaCatalogWriter.mutex.withLock {
                checkStopped()
                // Each progress callback checks for a stop first, so a cancelled import ends at
                // its next report.
                PlaylistRefresh.refresh(app) { text ->
                    checkStopped()
                    status(text)
                }
            }
            status("Catálogo pronto: ${result.count} itens", result.count)
            OrbitaCatalogWork.setLibraryHint(app, true)
            // The final count goes into the output data under "count".
            ListenableWorker.Result.success(workDataOf("count" to result.count))
        } catch (stopped: CancellationException) {
            // Rethrown so WorkManager sees a cancellation rather than a failure or retry.
            throw stopped
        } catch (error: IOException) {
            // A refusal by the XC server is final; other network errors are retried by WorkManager.
            if (error is XcAccessException) ListenableWorker.Result.failure(workDataOf("error" to SafeDiagnostics.message(error, "Não foi possível atualizar a lista")))
            else ListenableWorker.Result.retry()
        } catch (error: Exception) {
            // Any other exception is a final failure with a filtered message and is not retried.
            ListenableWorker.Result.failure(workDataOf("error" to SafeDiagnostics.message(error, "Não foi possível atualizar a lista")))
        }
    }
}
