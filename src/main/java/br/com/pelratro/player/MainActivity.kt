/*
 * Starts the app. The activity checks the app signature, schedules catalogue and device background
 * work, and then hosts PlayerScreen inside the update host. OrbitaEntry is a start gate: first it
 * checks for internet and downloaded items, then route() reads the store summary and picks
 * profiles, a preparing screen while catalogue work runs, or the welcome import flow. TmdbPrefetch
 * is told on start and stop whether the app is in the foreground. The summary, revision and status
 * states are created once in OrbitaEntry and shared with the main shell.
 */
package br.com.pelratro.player

import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * This is skipped when the activity is already finishing, for example after a failed signature
     * check, so no prefetch runs for a closing screen.
     */
    override fun onStart() {
        super.onStart()
        if (!isFinishing) {
            TmdbPrefetch.foreground(true)
            TmdbPrefetch.start(applicationContext)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failed check shows a toast and finishes before any setup or UI is created.
        if (!OrbitaIntegrity.valid(this)) {
            Toast
                .makeText(
                    this,
                    "Assinatura do aplicativo inválida. Instale a versão oficial do ÓRBITA.",
                    Toast.LENGTH_LONG,
                ).show()
            finish()
            return
        }
        OrbitaOrientation.apply(this)
        DeviceIdentity.getOrCreate(applicationContext)
        // The retire calls run before enqueue, so older queued catalogue work is cleared before
        // the current work is scheduled.
        OrbitaCatalogWork.retireLegacyQueue(applicationContext)
        OrbitaCatalogWork.retireStalledQueueOn169(applicationContext)
        OrbitaCatalogWork.retireStalledQueueOn1717(applicationContext)
        // Background refresh of the installed list (conditional GET), once a network is up.
        OrbitaCatalogWork.enqueue(applicationContext)
        OrbitaDeviceAnnouncement.schedule(applicationContext)
        window.statusBarColor = Color.rgb(9, 13, 22)
        window.navigationBarColor = Color.rgb(9, 13, 22)
        setContent {
            OrbitaUpdateHost(this@MainActivity) {
                PlayerScreen()
            }
        }
        // This second start depends on the layout rules for low-RAM devices, on top of the start
        // made in onStart.
        if (TvLayoutRules.shouldRunBackgroundPrefetch(TvDeviceSupport.isLowRamDevice(applicationContext))
        ) {
            TmdbPrefetch.start(applicationContext)
        }
    }

    /**
     * Foreground is marked false before super.onStop, so prefetch knows the app is leaving view.
     */
    override fun onStop() {
        TmdbPrefetch.foreground(false)
        super.onStop()
    }
}

internal val White = androidx.compose.ui.graphics.Color(0xFFF4F6FB)
internal val Quiet = androidx.compose.ui.graphics.Color(0xFF96A6B9)
private val Night = androidx.compose.ui.graphics.Color(0xFF090D16)

/** The app's colours, as the sibling screens use them, around OrbitaEntry. */
@Composable
fun PlayerScreen() {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = Mint, background = Night, surface = androidx.compose.ui.graphics.Color(0xFF151E2C)),
        content = MainActivityLabels.entryContent,
    )
}

/** Where the start gate stands; Checking until the first decision. */
private enum class Stage { Checking, Offline, Welcome, FirstRun, Preparing, Profiles, Main }

/**
 * Holds the start gate. The stage starts at Checking, is set by the first LaunchedEffect, and is
 * changed by each screen's callbacks.
 */
@Composable
fun OrbitaEntry() {
    val context = LocalContext.current
    val activity = context as ComponentActivity
    val scope = rememberCoroutineScope()
    // One store lives for the whole composition and is closed when the composition leaves, so
    // screens must not use it after disposal.
    val store = remember { M3uStorage(context) }
    DisposableEffect(store) { onDispose { store.close() } }
    val summary = remember { mutableStateOf(CatalogSummary()) }
    // A message for the "Entendi" dialog; null hides it.
    val status = remember { mutableStateOf<String?>(null) }
    // This is bumped on every reload so that dependants can react even when the summary itself
    // compares equal.
    val revision = remember { mutableIntStateOf(0) }
    var stage by remember { mutableStateOf(Stage.Checking) }
    var downloads by remember { mutableStateOf(emptyList<OrbitaOffline.Item>()) }
    var showExit by remember { mutableStateOf(false) }
    // Observes the unique catalogue work. Only the first WorkInfo is used, and it is null before
    // any work exists.
    val works by remember { WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(OrbitaCatalogWork.UNIQUE) }
        .collectAsState(emptyList())
    val info = works.firstOrNull()

    // Every place that changes the catalogue re-reads its summary.
    fun reload() {
        summary.value = latestSummary(store)
        revision.intValue++
    }

    // A catalogue counts only when this installation is linked to the panel; without one, an
    // import still running is waited for, and otherwise the user is welcomed to import.
    suspend fun route(): Stage {
        // Store initialisation runs on IO, and its summary is kept before the decision.
        summary.value = withContext(Dispatchers.IO) { initializeStore(store) }
        return when {
            // For example, a total of 120 with a restored link gives Profiles. A total of 0 while
            // the work is still running gives Preparing.
            summary.value.total > 0 && OrbitaAccessGate.restoreLinkedInstallation(context) -> Stage.Profiles
            withContext(Dispatchers.IO) { isCatalogWorkOngoing(context) } -> Stage.Preparing
            else -> Stage.Welcome
        }
    }

    LaunchedEffect(Unit) {
        if (!OrbitaOfflineAccess.hasInternet(context)) downloads = withContext(Dispatchers.IO) { loadDownloadedItems(context) }
        // Offline is chosen only when there is no internet and at least one download was found.
        // With internet, downloads stays empty and route() decides.
        stage = if (downloads.isNotEmpty()) Stage.Offline else route()
    }
    // The preparing screen stays while the catalogue work runs, then the gate decides again; a
    // failed work leaves its reason for the "Entendi" dialog.
    val working = OrbitaCatalogWork.isActive(info)
    // The keys are stage and working, so this runs again when the work stops while Preparing is
    // shown.
    LaunchedEffect(stage, working) {
        if (stage == Stage.Preparing && !working) {
            info?.outputData?.getString("error")?.let { status.value = it }
            stage = route()
        }
    }
    // Back is intercepted here only on Profiles. The main shell raises the same dialog through its
    // own callback.
    BackHandler(enabled = stage == Stage.Profiles) { showExit = true }

    when (stage) {
        // A blank night-coloured box is shown until the first routing finishes.
        Stage.Checking -> Box(Modifier.fillMaxSize().background(Night))
        // Leaving the offline landing re-runs the full routing.
        Stage.Offline -> OrbitaOfflineLanding(context, downloads) { scope.launch { stage = route() } }
        Stage.Welcome -> OrbitaWelcomeScreen(preparingLibrary = working) { stage = Stage.FirstRun }
        // reload() runs before Profiles so that the new import's summary is current.
        Stage.FirstRun -> OrbitaFirstRunImport(onBack = { stage = Stage.Welcome }, onImported = { reload(); stage = Stage.Profiles })
        Stage.Preparing -> OrbitaStartupPreparing(info)
        Stage.Profiles -> ProfilesScreen { id ->
            Profiles.select(context, id)
            reload()
            stage = Stage.Main
        }
        // The main shell: the chosen profile browses the catalogue; its Back ends in the exit dialog.
        Stage.Main -> OrbitaMainShell(store, summary, revision, status, onLibraryCleared = { stage = Stage.Welcome }) { showExit = true }
    }

    // Confirming finishes the activity, and dismissing only hides the dialog.
    if (showExit) {
        AlertDialog(
            onDismissRequest = { showExit = false },
            confirmButton = { TextButton(onClick = { activity.finish() }, content = MainActivityLabels.exitLabel) },
            dismissButton = { TextButton(onClick = { showExit = false }, content = MainActivityLabels.keepWatchingLabel) },
            title = MainActivityLabels.exitTitle,
            text = MainActivityLabels.exitText,
        )
    }
    // The status dialog is drawn after the exit dialog and shows any non-null message from the
    // gate or the shell.
    status.value?.let { message ->
        AlertDialog(
            onDismissRequest = { status.value = null },
            confirmButton = { TextButton(onClick = { status.value = null }, content = MainActivityLabels.okLabel) },
            text = { Text(message, color = White) },
        )
    }
}
