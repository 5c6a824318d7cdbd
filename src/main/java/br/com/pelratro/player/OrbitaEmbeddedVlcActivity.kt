/*
 * Plays one stream URL from the intent in LibVLC inside a Compose screen. The activity holds the
 * engine and the states the screen observes. EmbeddedVlcScreen checks access first, and
 * startEngine builds the player on the screen's VLCVideoLayout only after authorized turns true.
 * Engine events flow through onEngineEvent into playing, position, message and flags such as
 * unexpectedLiveStop, lostNetwork and endForNext, which the screen's effects react to. The
 * lifecycle callbacks save the VOD position, pause playback when it would run unseen, and
 * coordinate picture-in-picture through pipAllowed, pipTransitionPending and mainHandler's delayed
 * checks.
 */
package br.com.pelratro.player

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Reprodutor integrado alternativo: o mesmo título no motor LibVLC. Aberto só pelo StreamPlayer, com
 * os extras do PlayerActivity, o último HTTP do Media3 e, em VOD, a posição onde ele parou. Nada é
 * criado nem tocado antes da verificação de acesso.
 */
class OrbitaEmbeddedVlcActivity : ComponentActivity() {
    /**
     * This is null until startEngine runs and again after onDestroy. Every control method returns
     * early while it is null.
     */
    var engine: MediaPlayer? = null
    private var libVlc: LibVLC? = null
    /**
     * These are Compose states, written from engine events and read by EmbeddedVlcScreen and its
     * effects.
     */
    val playing = mutableStateOf(false)
    val authorized = mutableStateOf(false)
    val message = mutableStateOf<String?>(null)
    /**
     * Holds milliseconds from the engine's TimeChanged events. saveProgress stores this value, not
     * a fresh reading.
     */
    val position = mutableLongStateOf(0L)
    var inPipMode by mutableStateOf(false)
        private set
    /**
     * Set while a PiP entry is in flight. It stops onStop from pausing a title that is about to
     * reappear in the mini player.
     */
    var pipTransitionPending = false
        private set
    /** A VOD reached its end: the next episode, if any, is loaded and counted down to. */
    var endForNext by mutableStateOf(false)
        private set
    val sourceUrl: String get() = intent.getStringExtra(PlayerActivity.EXTRA_URL).orEmpty()
    /**
     * Any kind other than "LIVE", including a missing extra, is treated as VOD.
     */
    val vod: Boolean get() = intent.getStringExtra(PlayerActivity.EXTRA_KIND) != "LIVE"
    private val previousHttp: Int get() = intent.getIntExtra(PlayerActivity.EXTRA_PREVIOUS_HTTP_STATUS, 0)
    var lostNetwork by mutableStateOf(false)
    var networkRecoveryCount = 0
    private var userPaused = false
    /**
     * True only for a live channel that the user paused through togglePause.
     */
    val liveUserPaused: Boolean get() = userPaused && !vod
    var pausedForBackground = false
        private set
    /** A live channel stopped, ended or failed without being asked to: it is reconnected at once. */
    var unexpectedLiveStop = false
        private set
    var terminalEngineError = false
    var resumeAt = 0L
    var pendingResume = false
    /**
     * The last result of PipHomeRules.canEnter, cached so that onUserLeaveHint can read it without
     * recomputing.
     */
    private var pipAllowed = false
    /**
     * Its delayed PiP checks are cancelled on every PiP mode change, on onStart and on onDestroy,
     * so a stale check never pauses a title that came back.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a URL the activity closes before setContent, so no access check or engine ever
        // starts.
        if (sourceUrl.isBlank()) { finish(); return }
        resumeAt = intent.getLongExtra(PlayerActivity.EXTRA_START_POSITION, 0L)
        // Only VOD with a positive saved position seeks. For example, a start position of 125000
        // ms seeks to 2:05 on the first Playing event.
        pendingResume = vod && resumeAt > 0L
        setContent { EmbeddedVlcScreen(this) }
    }

    /** Builds the engine on [layout] and plays; called once access is granted. */
    internal fun startEngine(layout: VLCVideoLayout) {
        // Creation happens only once. A relaunched effect or a closing activity must not build a
        // second engine.
        if (engine != null || isFinishing || isDestroyed) return
        val lib = LibVLC(this)
        val player = MediaPlayer(lib)
        player.setEventListener { onEngineEvent(it) }
        val media = Media(lib, Uri.parse(sourceUrl))
        player.setMedia(media)
        // The local media reference is released once the player has been given the media.
        media.release()
        player.attachViews(layout, null, false, false)
        libVlc = lib
        engine = player
        // Called after engine is assigned, so canEnter sees hasMedia as true.
        updateAutoPip()
        player.play()
    }

    private fun onEngineEvent(event: MediaPlayer.Event) {
        when (event.type) {
            MediaPlayer.Event.Playing -> {
                playing.value = true
                unexpectedLiveStop = false
                message.value = null
                // The seek waits for the first Playing event, when the media is open. position is
                // set at the same moment so the UI does not show 0 until the next TimeChanged.
                if (pendingResume) {
                    pendingResume = false
                    engine?.setTime(resumeAt)
                    position.longValue = resumeAt
                }
                updateAutoPip()
            }
            MediaPlayer.Event.Paused -> playing.value = false
            MediaPlayer.Event.TimeChanged -> position.longValue = event.timeChanged
            // Stopped, EndReached and errors share this branch. onDestroy removes the listener
            // before stopping, so its own stop never reaches this code.
            MediaPlayer.Event.Stopped, MediaPlayer.Event.EndReached, MediaPlayer.Event.EncounteredError -> {
                playing.value = false
                if (event.type == MediaPlayer.Event.EncounteredError) {
                    OrbitaDiagnostics.rememberVlcFailure(this, previousHttp)
                    // Every error records the Media3 HTTP status the activity was opened with and
                    // shows a message based on it.
                    message.value = VlcFailureRules.message(previousHttp)
                    // Without a validated network the title waits for it (RecoverFromNetworkLoss).
                    if (!OrbitaNetworkQuality.validated(this)) { lostNetwork = true; return }
                }
                // A live channel that stops for any reason is flagged for reconnection. For VOD,
                // only EndReached clears the saved position, so a Stopped event or an error keeps
                // it.
                if (!vod) {
                    unexpectedLiveStop = true
                } else if (event.type == MediaPlayer.Event.EndReached) {
                    PlaybackProgress.clear(this, sourceUrl)
                    endForNext = true
                }
            }
        }
    }

    internal fun togglePause() {
        val player = engine ?: return
        // userPaused comes from the state before the toggle. A playing title becomes paused and
        // user-paused, and a paused one plays and clears the flag.
        userPaused = playing.value
        if (userPaused) player.pause() else player.play()
        updateAutoPip()
    }

    private fun saveProgress() {
        val player = engine ?: return
        // Only VOD positions are kept, stored together with the engine's total length.
        if (vod) PlaybackProgress.savePosition(this, sourceUrl, position.longValue, player.length)
    }

    fun pictureInPictureAvailable(): Boolean =
        !TvDeviceSupport.isTv(this) && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /** PlayerActivity.updatePipEligibility for this engine: on Android 12+ the system reads the params on Home. */
    fun updateAutoPip() {
        // blockedByNavigation is always false for this engine. The other inputs change with
        // access, the engine, user pause, background pause and closing.
        pipAllowed = PipHomeRules.canEnter(
            supported = pictureInPictureAvailable(),
            hasMedia = authorized.value && engine != null,
            wantsPlayback = !userPaused,
            blockedByNavigation = false,
            backgroundStopped = pausedForBackground,
            closing = isFinishing || isDestroyed,
        )
        // Auto-enter params exist only from Android 12 (S). Below that, onUserLeaveHint opens the
        // mini player itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && pictureInPictureAvailable() && !isFinishing) setPictureInPictureParams(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).setAutoEnterEnabled(pipAllowed).build())
    }

    internal fun openMiniPlayer() {
        if (engine == null || isFinishing || !pictureInPictureAvailable()) return
        // Set before the call because onStop can arrive while the system is still animating into
        // PiP.
        pipTransitionPending = true
        val entered = try {
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
        } catch (_: RuntimeException) {
            false
        }
        if (!entered) pipTransitionPending = false
    }

    override fun onUserLeaveHint() {
        // Home: below Android 12 the mini player opens here; on 12+ the system's auto-enter does it.
        if (pipAllowed && !inPipMode && !isFinishing) {
            // On S and above only the pending flag is set, so the onStop that follows Home does
            // not pause before auto-enter completes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) openMiniPlayer() else pipTransitionPending = true
        }
        super.onUserLeaveHint()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPipMode = isInPictureInPictureMode
        // The transition has ended either way. Removing callbacks also cancels the 1.8-second
        // fallback set in onStop.
        pipTransitionPending = false
        mainHandler.removeCallbacksAndMessages(null)
        // A mini player closed (not expanded) leaves the activity stopped: playback pauses.
        if (!isInPictureInPictureMode) mainHandler.postDelayed({
            // The 350 ms delay lets the lifecycle settle. If the activity is not STARTED by then,
            // the mini player was dismissed rather than expanded.
            if (PlaybackLifecycleRules.stopAfterPipExit(isFinishing, isDestroyed, lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))) pauseForBackground()
        }, 350L)
    }

    private fun pauseForBackground() {
        engine?.pause()
        // The flag feeds canEnter as backgroundStopped, so auto-PiP is disabled while the title
        // sits paused in the background.
        pausedForBackground = true
        updateAutoPip()
    }

    override fun onStart() {
        super.onStart()
        mainHandler.removeCallbacksAndMessages(null)
        // Back from the background the title stays paused, as in PlayerActivity.
        if (pausedForBackground) {
            pausedForBackground = false
            // Marking the pause as the user's keeps the title paused, and togglePause resumes it
            // from there.
            userPaused = true
            updateAutoPip()
        }
    }

    override fun onStop() {
        super.onStop()
        // The position is saved before any pause, on every stop, including when PiP keeps playing.
        saveProgress()
        if (PlaybackLifecycleRules.stopOnBackground(isInPictureInPictureMode, pipTransitionPending)) {
            pauseForBackground()
        } else if (pipTransitionPending) {
            // A PiP entry that never completes must not leave the title playing unseen.
            mainHandler.postDelayed({ if (pipTransitionPending && !isInPictureInPictureMode && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { pipTransitionPending = false; pauseForBackground() } }, 1_800L)
        }
    }

    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        pipTransitionPending = false
        saveProgress()
        engine?.let {
            // Removing the listener first means the stop below emits no Stopped event, which would
            // otherwise flag a live reconnection.
            it.setEventListener(null)
            it.stop()
            it.detachViews()
            it.release()
        }
        engine = null
        // LibVLC is released only after the player built on it.
        libVlc?.release()
        libVlc = null
        super.onDestroy()
    }
}

/** The screen: video, controls that hide by themselves, the message, and the next-episode countdown. */
@Composable
private fun EmbeddedVlcScreen(activity: OrbitaEmbeddedVlcActivity) {
    val title = remember { activity.intent.getStringExtra(PlayerActivity.EXTRA_TITLE).orEmpty() }
    // One layout instance is remembered so that AndroidView shows the same view that startEngine
    // attaches the player to.
    val layout = remember { VLCVideoLayout(activity) }
    val controlsVisible = remember { mutableStateOf(true) }
    val cancelNext = remember { mutableStateOf(false) }
    val nextCountdown = remember { mutableIntStateOf(0) }
    // The access check runs once. It is the only path to authorized becoming true, and so to
    // startEngine.
    LaunchedEffect(Unit) { activity.checkPlaybackAccess() }
    // Effects keyed on authorized run once at false and again at true. startEngine's guard keeps
    // this effect from building twice.
    LaunchedEffect(activity.authorized.value) { if (activity.authorized.value) activity.startEngine(layout) }
    LaunchedEffect(activity.authorized.value) { activity.runPlaybackHeartbeat(title) }
    LaunchedEffect(activity.authorized.value) { activity.recoverLiveStream() }
    LaunchedEffect(activity.lostNetwork) { activity.recoverFromNetworkLoss() }
    // Each change of playing restarts this effect, as it does the auto-hide timer on the next
    // line.
    LaunchedEffect(activity.playing.value) { activity.resetNetworkRecoveryAfterDelay() }
    LaunchedEffect(controlsVisible.value, activity.playing.value) { activity.autoHideControls(controlsVisible) }
    // produceState starts over when endForNext changes. The next entry is looked up only after a
    // VOD reaches its end.
    val next = produceState<M3uEntry?>(null, activity.endForNext) { activity.loadNextEpisode(this) }
    LaunchedEffect(activity.endForNext, next.value, cancelNext.value) { activity.autoPlayNext(next, cancelNext, nextCountdown) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { layout }, modifier = Modifier.fillMaxSize())
        // The mini player (PiP) shows the video alone; elsewhere a tap shows or hides the controls.
        if (!activity.inPipMode) {
            // A transparent full-screen layer under the controls toggles their visibility on any
            // tap.
            Box(Modifier.fillMaxSize().clickable { controlsVisible.value = !controlsVisible.value })
            if (controlsVisible.value) Row(Modifier.fillMaxWidth().align(Alignment.TopStart).background(Color(0x99000000)).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { activity.finish() }) { Text("✕ Fechar vídeo", color = Color.White) }
                Text(title, color = Color.White, fontSize = 14.sp, maxLines = 1, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                if (activity.authorized.value) TextButton(onClick = activity::togglePause) { Text(if (activity.playing.value) "⏸ Pausar" else "▶ Reproduzir", color = PlayerMint) }
                if (activity.pictureInPictureAvailable()) TextButton(onClick = activity::openMiniPlayer) { Text("▣ Mini", color = PlayerMint) }
            }
            activity.message.value?.let {
                Text(it, color = Color.White, modifier = Modifier.align(Alignment.Center).padding(24.dp).background(Color(0xCC000000)).padding(16.dp))
            }
            val nextEntry = next.value
            // The countdown panel shows only while there is a next entry and seconds remain.
            // Cancelling sets cancelNext and zeroes the count, which hides it.
            if (nextEntry != null && nextCountdown.intValue > 0) {
                Column(Modifier.align(Alignment.BottomEnd).padding(24.dp).background(Color(0xCC000000)).padding(12.dp)) {
                    Text("Próximo episódio em ${nextCountdown.intValue}s", color = Color.White)
                    Text(nextEntry.name, color = Color.LightGray, fontSize = 12.sp, maxLines = 1)
                    TextButton(onClick = { cancelNext.value = true; nextCountdown.intValue = 0 }) { Text("Cancelar", color = PlayerMint) }
                }
            }
        }
    }
}
