/*
 * Runs one list import at a time as a foreground service and reports its progress and outcome
 * through OrbitaForegroundImport. onStartCommand takes the pending request by the intent's id,
 * enters the foreground, then starts a coroutine that cancels the unique catalog work, imports
 * under OrbitaCatalogWriter.mutex on the IO dispatcher, and finishes the request. A sibling
 * coroutine watches the shared state and cancels the import when its phase becomes CANCELLING.
 * onTimeout and onDestroy close whatever request id was last accepted.
 */
package br.com.pelratro.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.work.WorkManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class OrbitaImportService : Service() {
    private val notificationId = 161700
    private val channel = "orbita_import_immediate_v1"
    /**
     * SupervisorJob keeps the watcher and the import from cancelling each other through the scope;
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Non-null while an import runs, so further start commands are closed without running; it is
     * set before the job starts and cleared in the job's finally block.
     */
    private var running: Job? = null
    /**
     * The newest start id: the job stops the service with it, as stopSelf with an older one does
     * not stop it.
     */
    private var lastStartId = 0
    /**
     * Kept so onTimeout and onDestroy can finish the request that this service accepted.
     */
    private var requestId = ""

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creates the low-importance channel on every call before building an ongoing notification
     * that shows an indeterminate bar, text cut to 100 characters, and a tap action that brings
     * MainActivity to the front.
     */
    private fun notification(message: String): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(channel, "Importação de listas", NotificationManager.IMPORTANCE_LOW)
        )
        val open = Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        val pending = PendingIntent.getActivity(this, 1617, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, channel)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("ÓRBITA Player • Importando lista")
            .setContentText(message.take(100))
            .setContentIntent(pending)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(0, 0, true)
            .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        if (running != null) {
            // A request that arrives while another import runs is taken and closed at once.
            val refused = intent?.getStringExtra("request_id").orEmpty()
            OrbitaForegroundImport.take(refused)
            OrbitaForegroundImport.finish(refused, OrbitaForegroundImport.Phase.CANCELLED, "Importação cancelada. Tente novamente.")
            return START_NOT_STICKY
        }
        requestId = intent?.getStringExtra("request_id").orEmpty()
        // The request may be null; it is checked only after the service enters the foreground, so
        // every path that stops the service has already called startForeground.
        val request = OrbitaForegroundImport.take(requestId)

        // Entra em primeiro plano antes de iniciar a importação.
        try {
            val first = notification("Iniciando conexão...")
            // From Android Q onward the data-sync service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(notificationId, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(notificationId, first)
            }
        } catch (e: Exception) {
            // If the system refuses foreground start, the request ends as ERROR and the service
            // stops without launching any work.
            OrbitaForegroundImport.finish(
                requestId,
                OrbitaForegroundImport.Phase.ERROR,
                "O Android não permitiu iniciar a importação. Abra o aplicativo e tente novamente."
            )
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // A missing request, or a shared state already asking to cancel, ends the request as
        // CANCELLED.
        if (request == null || OrbitaForegroundImport.state.value.phase == OrbitaForegroundImport.Phase.CANCELLING) {
            OrbitaForegroundImport.finish(
                requestId,
                OrbitaForegroundImport.Phase.CANCELLED,
                "Importação cancelada. Tente novamente."
            )
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }

        val appContext = applicationContext
        // The job is lazy so that running is assigned before the body runs; on Main.immediate an
        // eager launch could reach the finally block first and leave running pointing at a
        // finished job.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            var cancellationWatcher: Job? = null
            try {
                // The import's own Job is captured so the watcher, which is not its child, can
                // cancel it.
                val current = currentCoroutineContext()[Job]!!
                // Cancela esta importação quando o estado pede o cancelamento.
                cancellationWatcher = scope.launch {
                    OrbitaForegroundImport.state.collect { snapshot ->
                        if (snapshot.id == request.id && snapshot.phase == OrbitaForegroundImport.Phase.CANCELLING) current.cancel()
                    }
                }
                OrbitaForegroundImport.progress(request.id, "Preparando conexão com o painel...")
                val total = withContext(Dispatchers.IO) {
                    // Cancela o trabalho anterior do catálogo antes de tomar o Mutex.
                    val pending = WorkManager.getInstance(appContext)
                        .cancelUniqueWork("orbita.catalog.unique.v168")
                    // Blocks the IO thread for at most 8 seconds until the cancel is applied; a
                    // TimeoutException is mapped to its own message below.
                    pending.result.get(8L, TimeUnit.SECONDS)

                    OrbitaCatalogWriter.mutex.withLock {
                        // The mutex may have been held for a while, so cancellation is checked
                        // again before any import work starts.
                        currentCoroutineContext().ensureActive()
                        // Each progress message updates the shared state and reposts the
                        // notification; runCatching keeps a notification failure from aborting the
                        // import.
                        val progress: (String) -> Unit = { message ->
                            OrbitaForegroundImport.progress(request.id, message)
                            runCatching {
                                val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                                manager.notify(notificationId, notification(message))
                            }
                        }
                        // request.sync selects the panel import; otherwise the code and
                        // credentials are used, and either branch yields the item count.
                        if (request.sync) {
                            OrbitaImmediateImport.fromPanel(appContext, progress)
                        } else {
                            OrbitaImmediateImport.byCode(appContext, request.code, request.user, request.password, progress)
                        }
                    }
                }
                OrbitaForegroundImport.finish(
                    request.id,
                    OrbitaForegroundImport.Phase.SUCCESS,
                    "Lista pronta: $total itens.",
                    total
                )
            } catch (e: CancellationException) {
                // Catches cancellation from the watcher, from onTimeout or from scope.cancel in
                // onDestroy, and reports it as CANCELLED instead of an error.
                OrbitaForegroundImport.finish(
                    request.id,
                    OrbitaForegroundImport.Phase.CANCELLED,
                    "Importação cancelada. Você pode tentar novamente."
                )
            } catch (error: Exception) {
                // Provision failures carry their own public reason; any other exception goes
                // through SafeDiagnostics with a fallback text.
                val message = when (error) {
                    is TimeoutException -> "Não foi possível liberar a fila anterior. Tente novamente."
                    is OrbitaProvisionFailure -> error.publicReason
                    else -> SafeDiagnostics.message(error, "Não foi possível carregar a lista")
                }
                OrbitaForegroundImport.finish(request.id, OrbitaForegroundImport.Phase.ERROR, message)
            } finally {
                // Runs on every exit path, so the watcher stops, new starts are accepted again,
                // and the notification is removed before the service stops.
                cancellationWatcher?.cancel()
                running = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(lastStartId)
            }
        }
        running = job
        job.start()
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Called by the system when the foreground time limit for the service type runs out; the
        // request is reported as ERROR before the running job is cancelled.
        OrbitaForegroundImport.finish(
            requestId,
            OrbitaForegroundImport.Phase.ERROR,
            "O Android encerrou o tempo de importação. Abra o aplicativo e tente novamente."
        )
        running?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    override fun onDestroy() {
        // Cancelling the scope stops both the import and the watcher before the request is marked
        // as interrupted.
        scope.cancel()
        OrbitaForegroundImport.finish(
            requestId,
            OrbitaForegroundImport.Phase.CANCELLED,
            "Importação interrompida. Abra o aplicativo e tente novamente."
        )
        super.onDestroy()
    }
}
