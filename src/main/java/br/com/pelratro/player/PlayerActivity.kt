/*
 * Plays a stream URL or a downloaded item full screen with Media3 ExoPlayer, adds
 * picture-in-picture, and shows a Compose overlay of controls. onCreate reads the intent extras
 * and closes with a toast when profile or parental rules refuse the content. Otherwise it shows a
 * PIN dialog or StreamPlayer, which checks access on the IO dispatcher before StreamPlayback
 * builds the player. StreamPlayback hands its player to the activity through registerPipPlayer.
 * The lifecycle callbacks then use pipTransitionPending, inPipMode and stoppedForBackground to
 * decide whether to stop playback that cannot be seen, or to re-prepare it on return. The close
 * buttons and the hand-offs to another screen call disablePipForNavigation before finishing, so
 * leaving does not shrink the screen into a window.
 */
package br.com.pelratro.player

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Rational
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Player em tela cheia via ExoPlayer. Recebe a entrada via extras do Intent. */
class PlayerActivity : ComponentActivity() {
  /**
   * The player the PiP logic acts on; it is set through registerPipPlayer and cleared in
   * onDestroy.
   */
  private var playerForPip: ExoPlayer? = null
  /**
   * Result of the last PipHomeRules.canEnter check; onUserLeaveHint tries the mini player only
   * while it is true.
   */
  private var pipAllowed = false
  /**
   * Set when the screen is being left through navigation; a later registerPipPlayer with a
   * non-null player clears it.
   */
  private var pipSuppressedForNavigation = false
  /**
   * Compose state, so the overlay recomposes and hides or shows when the window enters or leaves
   * PiP.
   */
  var inPipMode by mutableStateOf(false)
    private set
  /**
   * True from a PiP request until onPictureInPictureModeChanged reports the outcome, so onStop and
   * the retry rules treat the screen as still in use meanwhile.
   */
  var pipTransitionPending = false
    private set
  /**
   * Set whenever playback is stopped while unseen; onStart re-prepares the player paused and
   * clears it, and the autoplay rule reads it through wasStoppedForBackground.
   */
  private var stoppedForBackground = false
  /**
   * The delayed check posted after leaving PiP, kept so that onStart, onDestroy or a later mode
   * change can cancel it.
   */
  private var pendingPipExitCheck: Runnable? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * True while the activity is at least STARTED, in PiP, or on its way into PiP; the live watchdog
   * and the heartbeat use it to count playback as seen.
   */
  val isPlaybackVisibleOrPip: Boolean get() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || inPipMode || pipTransitionPending
  fun wasStoppedForBackground(): Boolean = stoppedForBackground

  /**
   * Pauses and then stops, so the player drops to STATE_IDLE; the player object is kept, so
   * onStart can prepare it again.
   */
  private fun stopInvisiblePlayback() {
    playerForPip?.pause()
    playerForPip?.stop()
    stoppedForBackground = true
  }

  /**
   * PiP is offered only when TvDeviceSupport.isTv is false and the device declares the
   * picture-in-picture feature.
   */
  fun pictureInPictureAvailable(): Boolean =
    !TvDeviceSupport.isTv(this) && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

  /**
   * A non-null player lifts the navigation block, so a player registered after
   * disablePipForNavigation can enter PiP again; eligibility is recomputed at once.
   */
  fun registerPipPlayer(player: ExoPlayer?) {
    playerForPip = player
    if (player != null) pipSuppressedForNavigation = false
    updatePipEligibility(player?.isPlaying == true)
  }

  /**
   * Recomputes pipAllowed from the player and the flags. On Android 12 and later it also sets 16:9
   * parameters whose auto-enter flag follows pipAllowed, letting the system enter PiP on Home by
   * itself.
   */
  fun updatePipEligibility(playing: Boolean) {
    val player = playerForPip
    pipAllowed = PipHomeRules.canEnter(
      supported = pictureInPictureAvailable(),
      hasMedia = player != null && player.mediaItemCount > 0,
      wantsPlayback = player?.playWhenReady == true,
      blockedByNavigation = pipSuppressedForNavigation,
      backgroundStopped = stoppedForBackground,
      closing = isFinishing || isDestroyed,
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && pictureInPictureAvailable() && !isFinishing) setPictureInPictureParams(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).setAutoEnterEnabled(pipAllowed).build())
  }

  /**
   * Clears the pending transition and, on Android 12 and later, switches system auto-enter off, so
   * a following finish or startActivity does not move this screen into a PiP window.
   */
  fun disablePipForNavigation() {
    pipSuppressedForNavigation = true
    pipAllowed = false
    pipTransitionPending = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && pictureInPictureAvailable() && !isFinishing) setPictureInPictureParams(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).setAutoEnterEnabled(false).build())
  }

  /**
   * Returns true only if the system accepted the PiP request; it returns false with no player,
   * while closing, without PiP support or with no media item.
   */
  fun openMiniPlayer(): Boolean {
    val player = playerForPip ?: return false
    if (isFinishing || isDestroyed || !pictureInPictureAvailable() || player.mediaItemCount == 0) return false
    // Remembered so a failed entry can undo the play() below: a paused video is started, and if
    // entry fails pause() puts it back.
    val wasPlaying = player.playWhenReady
    val previousOrientation = requestedOrientation
    return try {
      pipTransitionPending = true
      // Libera a orientação durante o PiP; é restaurada se a entrada falhar.
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
      // A player stopped for the background sits in STATE_IDLE and needs prepare before it can
      // play in the window.
      if (player.playbackState == Player.STATE_IDLE) player.prepare()
      if (!wasPlaying) player.play()
      val entered = enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
      if (!entered) {
        pipTransitionPending = false
        requestedOrientation = previousOrientation
        if (!wasPlaying) player.pause()
      }
      entered
    } catch (_: RuntimeException) {
      pipTransitionPending = false
      requestedOrientation = previousOrientation
      if (!wasPlaying) player.pause()
      false
    }
  }

  override fun onUserLeaveHint() {
    // Botão Home: abaixo do Android 12 entra no mini player aqui; no Android 12+
    // o autoEnter do sistema cuida do mesmo evento.
    if (pipAllowed && !inPipMode && !isFinishing) {
      // Marked pending first, so an onStop that follows passes the flag to stopOnBackground. Below
      // Android 12 a failed openMiniPlayer clears the mark again; on 12 and later it stays until
      // onPictureInPictureModeChanged or the timeout posted in onStop.
      pipTransitionPending = true
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !openMiniPlayer()) pipTransitionPending = false
    }
    super.onUserLeaveHint()
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    inPipMode = isInPictureInPictureMode
    // Any mode change ends the pending transition and cancels an earlier exit check before a new
    // one may be posted.
    pipTransitionPending = false
    pendingPipExitCheck?.let(mainHandler::removeCallbacks)
    pendingPipExitCheck = null
    // Ao sair do PiP, aguarda a transição do sistema e para a reprodução se a
    // Activity não voltou a ficar visível.
    if (!isInPictureInPictureMode) {
      val checkActivityAfterSystemTransition = Runnable {
        if (PlaybackLifecycleRules.stopAfterPipExit(
            finishing = isFinishing,
            destroyed = isDestroyed,
            started = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
          )
        ) {
          stopInvisiblePlayback()
        }
        pendingPipExitCheck = null
      }
      pendingPipExitCheck = checkActivityAfterSystemTransition
      // After 350 ms stopAfterPipExit decides from the finishing, destroyed and STARTED state; if
      // onStart runs first, it removes this check.
      mainHandler.postDelayed(checkActivityAfterSystemTransition, 350L)
    }
  }

  override fun onStart() {
    super.onStart()
    // Voltou a ficar visível: invalida a verificação agendada após a saída do PiP.
    pendingPipExitCheck?.let(mainHandler::removeCallbacks)
    pendingPipExitCheck = null
    if (stoppedForBackground && !isFinishing && !isDestroyed) {
      playerForPip?.let { player ->
        if (player.mediaItemCount > 0 && player.playbackState == Player.STATE_IDLE) {
          player.playWhenReady = false
          player.prepare()
        }
      }
      stoppedForBackground = false
    }
  }

  override fun onStop() {
    super.onStop()
    // stopOnBackground gets the PiP and pending flags, so a screen that is only passing into PiP
    // keeps playing.
    if (PlaybackLifecycleRules.stopOnBackground(isInPictureInPictureMode, pipTransitionPending)) {
      stopInvisiblePlayback()
    } else {
      // Se a transição para o PiP não se concluir, para a reprodução invisível.
      if (pipTransitionPending) android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ if (pipTransitionPending && !isInPictureInPictureMode && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { pipTransitionPending = false; stopInvisiblePlayback() } }, 1800L)
    }
  }

  override fun onDestroy() {
    pendingPipExitCheck?.let(mainHandler::removeCallbacks)
    pendingPipExitCheck = null
    pipTransitionPending = false
    // Último fail-safe: não deixa o ExoPlayer continuar tocando depois que a
    // Activity for destruída.
    stopInvisiblePlayback()
    // Cleared after stopping, so later calls through playerForPip find no player.
    playerForPip = null
    super.onDestroy()
  }

  companion object {
    /**
     * Intent extra keys read in onCreate and StreamPlayback; the kind value is compared with
     * "LIVE" and "SERIES" and parsed with MediaKind.valueOf.
     */
    const val EXTRA_URL = "orbita.stream.url"
    const val EXTRA_TITLE = "orbita.stream.title"
    const val EXTRA_GROUP = "orbita.stream.group"
    const val EXTRA_KIND = "orbita.stream.kind"
    const val EXTRA_EPG_URL = "orbita.stream.epgUrl"
    const val EXTRA_TVG_ID = "orbita.stream.tvgId"
    const val EXTRA_START_OVER = "orbita.stream.startOver"
    const val EXTRA_DESCRIPTION = "orbita.stream.description"
    const val EXTRA_OFFLINE_ID = "orbita.stream.offlineId"
    // For the alternative player: the HTTP status Media3 last got, and where a VOD was when it
    // was handed over.
    const val EXTRA_PREVIOUS_HTTP_STATUS = "orbita.stream.previousHttpStatus"
    const val EXTRA_START_POSITION = "orbita.stream.startPosition"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Missing extras become empty strings, so the checks below see blank values, never null.
    val url = intent.getStringExtra(EXTRA_URL).orEmpty()
    val offlineId = intent.getStringExtra(EXTRA_OFFLINE_ID).orEmpty()
    // The stored entry is looked up only for a kids profile with an offline id; other profiles use
    // the title, group and description from the intent.
    val offlineEntry = if (offlineId.isNotBlank() && Profiles.active(this).audience == ProfileAudience.INFANTIL) {
      M3uStorage(this).use { it.entryByUrl(url) }
    } else null
    if (Profiles.active(this).audience == ProfileAudience.INFANTIL) {
      // An unknown or missing kind makes valueOf throw; runCatching turns that into null, which is
      // refused below.
      val kind = runCatching { MediaKind.valueOf(intent.getStringExtra(EXTRA_KIND).orEmpty()) }.getOrNull()
      // For streamed content the entry is rebuilt from the extras with two fields left empty; an
      // offline id whose stored entry was not found gives null and is refused.
      val entry = if (offlineId.isNotBlank()) offlineEntry else M3uEntry(intent.getStringExtra(EXTRA_TITLE).orEmpty(), intent.getStringExtra(EXTRA_GROUP).orEmpty(), url, "", "", intent.getStringExtra(EXTRA_DESCRIPTION).orEmpty())
      if (kind == null || entry == null || !OrbitaKidsRules.allowed(kind, entry) || !ProfileAudienceRules.allowed(ProfileAudience.INFANTIL, entry.name, entry.group, entry.description)) {
        android.widget.Toast.makeText(this, "Conteúdo indisponível no perfil infantil", android.widget.Toast.LENGTH_LONG).show()
        finish()
        return
      }
    }
    val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
    val group = intent.getStringExtra(EXTRA_GROUP).orEmpty()
    val description = intent.getStringExtra(EXTRA_DESCRIPTION).orEmpty()
    val tvgId = intent.getStringExtra(EXTRA_TVG_ID).orEmpty()
    val epg = intent.getStringExtra(EXTRA_EPG_URL).orEmpty()
    // Anything except an explicit LIVE kind, including a missing kind, counts as resumable and is
    // passed on as vod.
    val canResume = intent.getStringExtra(EXTRA_KIND) != "LIVE"
    if (url.isBlank()) { finish(); return }
    val entryName = offlineEntry?.name ?: title
    val entryGroup = offlineEntry?.group ?: group
    val entryDescription = offlineEntry?.description ?: description
    // Checked for every profile, using the stored values when they were loaded and the extras
    // otherwise.
    if (!ParentalControl.permittedByProfile(this, entryName, entryGroup, entryDescription)) { android.widget.Toast.makeText(this, "Conteúdo indisponível para este perfil.", android.widget.Toast.LENGTH_LONG).show(); finish(); return }
    // Iniciar do começo é um pedido explícito: limpa a posição salva antes de abrir o player.
    if (canResume && intent.getBooleanExtra(EXTRA_START_OVER, false)) PlaybackProgress.clear(this, url)
    setContent {
      // Conteúdo adulto exige PIN até ser desbloqueado.
      val allowed = remember(url) { mutableStateOf(!ParentalControl.isAdult(title, group, description) || ParentalControl.unlocked()) }
      // The state is keyed on url, so a new URL asks again; confirming the PIN flips it and
      // recomposes into StreamPlayer, and cancelling finishes the screen.
      if (!allowed.value) ParentalPinDialog(this, { allowed.value = true }, { finish() }) else StreamPlayer(this, url, title, group, description, tvgId, epg, canResume, offlineId)
    }
  }
}

/**
 * Accent colour for the seek button labels.
 */
internal val PlayerMint = Color(0xFFA3F2DC)

/**
 * Opens OrbitaEmbeddedVlcActivity (LibVLC) with this screen's extras, the HTTP status Media3 last
 * got and, for VOD, the position to start from; then this screen closes.
 */
private fun PlayerActivity.openAlternativePlayer(previousHttpStatus: Int, startPositionMs: Long) {
  // Called before startActivity, so leaving this screen does not trigger system auto-enter into
  // PiP.
  disablePipForNavigation()
  // putExtras copies every extra of the current intent, so the VLC screen gets the same URL, kind
  // and offline id, plus the two added values.
  startActivity(
    Intent(this, OrbitaEmbeddedVlcActivity::class.java)
      .putExtras(intent)
      .putExtra(PlayerActivity.EXTRA_PREVIOUS_HTTP_STATUS, previousHttpStatus)
      .putExtra(PlayerActivity.EXTRA_START_POSITION, startPositionMs)
  )
  finish()
}

/** The next episode always opens as a series, as AutoPlayNext does. */
private fun PlayerActivity.openNextEpisode(next: M3uEntry) {
  disablePipForNavigation()
  // Only URL, kind, title, group, description and tvg id are passed, so the next episode has no
  // offline id, start-over flag or EPG URL and is streamed.
  startActivity(
    Intent(this, PlayerActivity::class.java)
      .putExtra(PlayerActivity.EXTRA_URL, next.url)
      .putExtra(PlayerActivity.EXTRA_KIND, "SERIES")
      .putExtra(PlayerActivity.EXTRA_TITLE, next.name)
      .putExtra(PlayerActivity.EXTRA_GROUP, next.group)
      .putExtra(PlayerActivity.EXTRA_DESCRIPTION, next.description)
      .putExtra(PlayerActivity.EXTRA_TVG_ID, next.tvgId)
  )
  finish()
}

/**
 * Checks access first (licence, list and, for a download, that it is complete and belongs to the
 * active list); a refusal shows its reason and nothing is built or loaded.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
private fun StreamPlayer(activity: PlayerActivity, url: String, title: String, group: String, description: String, tvgId: String, epgUrl: String, vod: Boolean, offlineId: String) {
  // Keyed on url and offlineId; the value stays null until the IO work returns, and the fallback
  // branch then shows "Verificando acesso...".
  val access by produceState<Pair<OrbitaOfflineAccess.Decision, MediaItem?>?>(null, url, offlineId) {
    value = withContext(Dispatchers.IO) {
      val decision = offlinePlaybackDecision(activity, offlineId)
      // A refusal, or a stream with no offline id, ends here with no MediaItem, so StreamPlayback
      // plays url directly.
      if (!decision.allowed || offlineId.isBlank()) return@withContext decision to null
      val download = runCatching { OrbitaOffline.complete(activity, offlineId) }.getOrNull()
      // The download is used only when isOwned accepts it, and its request becomes the MediaItem;
      // an exception from complete() is caught as null.
      if (download.isOwned(activity)) decision to download!!.request.toMediaItem()
      else OrbitaOfflineAccess.Decision(false, "Este download não está concluído ou pertence a outra lista.") to null
    }
  }
  val decision = access
  if (decision != null && decision.first.allowed) StreamPlayback(activity, url, title, tvgId, epgUrl, vod, offlineId, decision.second)
  else Column(Modifier.fillMaxSize().background(Color.Black).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    Text(decision?.first?.reason ?: "Verificando acesso...", color = Color.White)
    TextButton(onClick = { activity.disablePipForNavigation(); activity.finish() }, content = PlayerActivityLabels.closeVideoLabel)
  }
}

/**
 * The player behind the access check: ExoPlayer (or the cache-only player of a download), its
 * listener, retries, hand-off to the alternative player, resume and progress, live watchdog and
 * guide, heartbeat, next episode, intro skip and the controls.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
internal fun StreamPlayback(activity: PlayerActivity, url: String, title: String, tvgId: String, epgUrl: String, vod: Boolean, offlineId: String, offlineItem: MediaItem?) {
  val scope = rememberCoroutineScope()
  val audioTracks = remember { mutableStateOf(emptyList<OrbitaTrackOption>()) }
  val subtitleTracks = remember { mutableStateOf(emptyList<OrbitaTrackOption>()) }
  val videoHeights = remember { mutableStateOf(emptyList<Int>()) }
  val currentHeight = remember { mutableIntStateOf(0) }
  val httpStatus = remember { mutableIntStateOf(0) }
  val waitingForNetwork = remember { mutableStateOf(false) }
  val networkResumeMs = remember { mutableLongStateOf(0L) }
  val decoderErrorCode = remember { mutableIntStateOf(0) }
  val decoderRecoveryAttempted = remember { mutableStateOf(false) }
  val alternativeDecoder = remember { mutableStateOf(false) }
  val resumeAfterDecoderRecoveryMs = remember { mutableLongStateOf(0L) }
  val error = remember { mutableStateOf<String?>(null) }
  val embeddedFallbackRequested = remember { mutableStateOf(false) }
  val automaticRetryCount = remember { mutableIntStateOf(0) }
  val retryDelayMillis = remember { mutableLongStateOf(0L) }
  val retryTrigger = remember { mutableIntStateOf(0) }
  val removeOfflineAfterRelease = remember { mutableStateOf(false) }
  val nextSeconds = remember { mutableIntStateOf(0) }
  val showNextCountdown = remember { mutableStateOf(false) }
  // Only the auto_next key of these preferences is read and written here; it persists across
  // screens.
  val controls = remember { activity.getSharedPreferences("orbita_player_controls", Context.MODE_PRIVATE) }
  val autoNext = remember { mutableStateOf(controls.getBoolean("auto_next", true)) }
  // Looked up only for VOD, so live channels never get a next episode.
  val nextEpisode = produceState<M3uEntry?>(null, url) { value = if (vod) withContext(Dispatchers.IO) { nextEpisodeOrNull(activity, url) } else null }
  // rememberUpdatedState lets the listener, built once per player, read the current switch value
  // and next episode without being rebuilt.
  val currentAutoNext = rememberUpdatedState(autoNext.value)
  val currentNextEpisode = rememberUpdatedState(nextEpisode.value)
  // Read once per URL; showResume starts true only when a saved position exists.
  val resume = remember(url) { if (vod) PlaybackProgress.read(activity, url) else null }
  val showResume = remember(url) { mutableStateOf(resume != null) }
  val isTv = remember { TvDeviceSupport.isTv(activity) }
  // Intro marks and the auto-next switch need both resumable content and the SERIES kind.
  val episode = vod && activity.intent.getStringExtra(PlayerActivity.EXTRA_KIND) == "SERIES"

  // Rebuilt whenever url or alternativeDecoder changes. alternativeDecoder is handed to the
  // listener; when it flips, the renderers are rebuilt, and every effect keyed on player restarts
  // with the new one.
  val player = remember(url, alternativeDecoder.value) {
    // A download uses OrbitaOffline's player; a stream gets a builder with 10 s seek steps for the
    // PlayerView controls.
    val built = if (offlineItem != null) OrbitaOffline.offlinePlayer(activity, alternativeDecoder.value)
    else ExoPlayer.Builder(activity).setRenderersFactory(OrbitaDecoderRecovery.renderers(activity, alternativeDecoder.value))
      .setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(10_000).build()
    // Caps video size and bitrate from OrbitaResourceRules.quality, given the low-RAM and
    // metered-network state. The quality dialog can lift the size cap later, but it leaves the
    // bitrate cap in place.
    val quality = OrbitaResourceRules.quality(0, TvDeviceSupport.isLowRamDevice(activity), OrbitaNetworkQuality.metered(activity))
    built.trackSelectionParameters = built.trackSelectionParameters.buildUpon()
      .setMaxVideoSize(quality.width, quality.height).setMaxVideoBitrate(quality.bitrate).build()
    // The HLS MIME type is set only when StreamHttpDiagnostics.suggestsHls accepts the URL;
    // otherwise Media3 infers the type from the URI.
    built.setMediaItem(offlineItem ?: MediaItem.Builder().setUri(url)
      .apply { if (StreamHttpDiagnostics.suggestsHls(url)) setMimeType(MimeTypes.APPLICATION_M3U8) }.build())
    built
  }
  val listener = remember(player) {
    StreamPlayerListener(audioTracks, subtitleTracks, videoHeights, currentHeight, activity, player, offlineId, vod, httpStatus, waitingForNetwork, networkResumeMs, decoderErrorCode, decoderRecoveryAttempted, alternativeDecoder, resumeAfterDecoderRecoveryMs, error, embeddedFallbackRequested, automaticRetryCount, retryDelayMillis, retryTrigger, url, removeOfflineAfterRelease, currentAutoNext, currentNextEpisode, nextSeconds, showNextCountdown)
  }
  // Adds the listener and hands the player to the activity for PiP; PlayerDisposable runs when the
  // player is replaced or the screen leaves composition.
  DisposableEffect(player) {
    player.addListener(listener)
    activity.registerPipPlayer(player)
    PlayerDisposable(player, activity, url, vod, listener, offlineId, removeOfflineAfterRelease)
  }
  // Runs once per player; it seeks before prepare, so loading starts at the chosen position.
  LaunchedEffect(player) {
    if (alternativeDecoder.value) {
      // The compatibility-mode rebuild is a retry, so access is checked again.
      val again = withContext(Dispatchers.IO) { playbackStillAllowed(activity, offlineId) }
      if (!again.allowed) { error.value = again.reason; return@LaunchedEffect }
      // The rebuilt player resumes at resumeAfterDecoderRecoveryMs.
      player.seekTo(resumeAfterDecoderRecoveryMs.longValue)
    } else if (resume != null) player.seekTo(resume.positionMs)
    // Whether playback starts by itself depends on allowAutoplayAfterLoad, given whether the
    // activity stopped it for the background.
    player.playWhenReady = PlaybackLifecycleRules.allowAutoplayAfterLoad(activity.wasStoppedForBackground())
    player.prepare()
  }
  val lifecycle = activity.lifecycle
  DisposableEffect(lifecycle, player) {
    // Saves the bookmark when the screen leaves the foreground, where dispose may never come.
    val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) PlaybackProgress.save(activity, url, player, vod) }
    lifecycle.addObserver(observer)
    LifecycleObserverDisposable(lifecycle, observer)
  }
  // Automatic retries scheduled by the listener: wait, wait for the network, check access again.
  LaunchedEffect(retryTrigger.intValue) {
    // Key 0 is the first composition, not a scheduled retry. Each new value cancels a retry that
    // is still waiting and starts again.
    if (retryTrigger.intValue == 0) return@LaunchedEffect
    delay(retryDelayMillis.longValue)
    // Suspends until the network is back, as long as the screen is neither finishing nor
    // destroyed.
    if (waitingForNetwork.value) OrbitaNetworkQuality.waitForNetwork(activity) { !activity.isFinishing && !activity.isDestroyed }
    // Gives up while an error is shown, when the screen is neither visible nor in or entering PiP,
    // or when it is closing.
    if (!PlaybackLifecycleRules.mayRetry(error.value != null, activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED), activity.inPipMode, activity.pipTransitionPending, activity.isFinishing, activity.isDestroyed)) return@LaunchedEffect
    val again = withContext(Dispatchers.IO) { activity.offlinePlaybackDecision() }
    if (!again.allowed) { error.value = again.reason; return@LaunchedEffect }
    waitingForNetwork.value = false
    player.prepare()
    // Live streams start from where prepare puts them; VOD returns to networkResumeMs.
    if (vod) player.seekTo(networkResumeMs.longValue)
    player.play()
  }
  // Manual retry from the error panel: the same access check runs, then the error is cleared
  // before prepare, so the panel disappears while loading.
  val retryNow: () -> Unit = {
    scope.launch {
      val again = withContext(Dispatchers.IO) { playbackStillAllowed(activity, offlineId) }
      if (!again.allowed) { error.value = again.reason; return@launch }
      error.value = null
      player.prepare()
      if (vod) player.seekTo(networkResumeMs.longValue)
      player.play()
    }
  }
  // Live streams pass position 0; VOD passes the current position, never below 0.
  val openAlternative: () -> Unit = { activity.openAlternativePlayer(httpStatus.intValue, if (vod) player.currentPosition.coerceAtLeast(0L) else 0L) }
  LaunchedEffect(embeddedFallbackRequested.value) { if (embeddedFallbackRequested.value) openAlternative() }
  // Live watchdog: restarts a channel that stalls, ends or freezes.
  LaunchedEffect(player) {
    if (vod) return@LaunchedEffect
    // One policy per player keeps its history across ticks. Every 2 s it gets the time, whether
    // playback should be running and be seen without error, the state flags and the position. A
    // true result restarts the stream with stop, prepare and play.
    val policy = LivePlaybackRecoveryPolicy()
    while (true) {
      delay(2_000)
      val state = player.playbackState
      if (policy.shouldRecover(SystemClock.elapsedRealtime(), player.playWhenReady && activity.isPlaybackVisibleOrPip && error.value == null, state == Player.STATE_BUFFERING, state == Player.STATE_ENDED, state == Player.STATE_READY && player.isPlaying, player.currentPosition)) {
        player.stop(); player.prepare(); player.play()
      }
    }
  }
  // Position for the intro button, and a bookmark every 15 s so a title watched to the end is in
  // the history too.
  val positionMs = remember { mutableLongStateOf(0L) }
  LaunchedEffect(player) {
    var ticks = 0
    while (true) {
      delay(1_000)
      positionMs.longValue = player.currentPosition
      // ticks advances only for playing VOD, because && stops early, so a save comes after 15
      // playing seconds, not wall-clock seconds: 10 s playing, 20 s paused and 5 s playing save at
      // the 35th second.
      if (vod && player.isPlaying && ++ticks % 15 == 0) PlaybackProgress.save(activity, url, player, vod)
    }
  }
  // Heartbeat: checked every 5 s, sent on each change of the active flag and every 30 s while
  // active. For example, active from 0 s sends at 0 and 30 s, and pausing at 42 s sends inactive
  // at the 45 s check.
  LaunchedEffect(player) {
    val kind = when (activity.intent.getStringExtra(PlayerActivity.EXTRA_KIND)) { "LIVE" -> "live"; "SERIES" -> "series"; else -> "movie" }
    var lastSentAt = 0L
    var lastWasActive = false
    try {
      while (true) {
        val active = player.isPlaying && activity.isPlaybackVisibleOrPip && !activity.isFinishing
        val now = SystemClock.elapsedRealtime()
        if (active != lastWasActive || (active && now - lastSentAt >= 30_000L)) {
          OrbitaPlaybackHeartbeat.send(activity, active, title, kind)
          lastSentAt = now
          lastWasActive = active
        }
        delay(5_000L)
      }
    } finally {
      // When the effect is cancelled while the last report was active, a final call runs under
      // NonCancellable, so it completes despite the cancellation.
      if (lastWasActive) withContext(NonCancellable) { sendPlaybackHeartbeat(activity, title, kind) }
    }
  }
  // Counts nextSeconds down once a second, then opens the next episode; for example, 10 opens it
  // after about 10 s. Cancel sets showNextCountdown false, which restarts this effect and so stops
  // it before it opens anything.
  LaunchedEffect(showNextCountdown.value) {
    if (!showNextCountdown.value) return@LaunchedEffect
    while (nextSeconds.intValue > 0) { delay(1_000); nextSeconds.intValue-- }
    showNextCountdown.value = false
    currentNextEpisode.value?.let { activity.openNextEpisode(it) }
  }
  val epgRevision = remember { mutableIntStateOf(0) }
  // Reloaded when the URL, id or revision changes; VOD and a blank EPG URL show no guide, and a
  // failed load gives null too.
  val epg by produceState<EpgNow?>(null, epgUrl, tvgId, epgRevision.intValue) {
    value = if (vod || epgUrl.isBlank()) null else runCatching { loadEpgNow(epgUrl, tvgId, title, epgRevision) }.getOrNull()
  }
  // Markers are read only for episodes; introStart stays -1 until the mark-start button sets it.
  val intro = remember(url) { mutableStateOf(if (episode) OrbitaIntroMarkers.read(activity, url) else null) }
  val introStart = remember(url) { mutableLongStateOf(-1L) }
  val fullscreen = remember { mutableStateOf(false) }
  // Off TV an orientation listener gets the fullscreen state and is disabled on dispose; TV gets
  // none.
  DisposableEffect(Unit) {
    if (isTv) NoOpDisposable() else {
      val orientation = FullscreenOrientationListener(activity, Ref.IntRef(), Ref.BooleanRef(), fullscreen)
      orientation.enable()
      DisableListenerDisposable(orientation)
    }
  }
  // Fullscreen forces sensor landscape and hides the system bars; RestoreOrientationDisposable
  // gets the previous orientation for when fullscreen ends or the screen leaves composition.
  DisposableEffect(fullscreen.value) {
    if (!fullscreen.value) NoOpDisposable() else {
      val old = activity.requestedOrientation
      activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      WindowCompat.getInsetsController(activity.window, activity.window.decorView).hide(WindowInsetsCompat.Type.systemBars())
      RestoreOrientationDisposable(activity, old)
    }
  }
  // Sets landscape once when TvLayoutRules.forceLandscapeUi accepts the TV flag and content kind.
  LaunchedEffect(Unit) { if (TvLayoutRules.forceLandscapeUi(isTv, vod)) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
  val controlsVisible = remember { mutableStateOf(true) }
  val settingsOpen = remember { mutableStateOf(false) }
  val wide = fullscreen.value
  Box(Modifier.fillMaxSize().background(Color.Black)) {
    AndroidView(
      factory = { PlayerView(it).apply { setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility -> controlsVisible.value = visibility == View.VISIBLE }) } },
      update = { it.player = player },
      modifier = Modifier.fillMaxSize(),
    )
    // The mini player (PiP) shows the video alone.
    if (!activity.inPipMode) {
      Column(Modifier.fillMaxWidth().align(Alignment.TopStart).background(Color(0x99000000)).padding(4.dp)) {
        if (controlsVisible.value) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
          TextButton(onClick = { activity.disablePipForNavigation(); activity.finish() }, content = PlayerActivityLabels.closeVideoLabel)
          Text(title, color = Color.White, fontSize = 14.sp, maxLines = 1, modifier = Modifier.padding(horizontal = 8.dp))
          // skipPosition gets the position, the duration and a 10 s step, and its result is passed
          // to seekTo.
          TextButton(onClick = { player.seekTo(OrbitaPlaybackMath.skipPosition(player.currentPosition, player.duration, -10_000L)) }) { Text("↺ 10s", color = PlayerMint, fontSize = 12.sp) }
          TextButton(onClick = { player.seekTo(OrbitaPlaybackMath.skipPosition(player.currentPosition, player.duration, 10_000L)) }) { Text("10s ↻", color = PlayerMint, fontSize = 12.sp) }
          nextEpisode.value?.let { next -> TextButton(onClick = { activity.openNextEpisode(next) }, content = if (wide) PlayerActivityLabels.nextEpisodeWideLabel else PlayerActivityLabels.nextEpisodeLabel) }
          // Opens the system cast settings; runCatching swallows a device without that screen.
          TextButton(onClick = { runCatching { activity.startActivity(Intent(Settings.ACTION_CAST_SETTINGS)) } }, content = PlayerActivityLabels.castIcon)
          if (activity.pictureInPictureAvailable()) TextButton(onClick = { activity.openMiniPlayer() }, content = if (wide) PlayerActivityLabels.miniLabel else PlayerActivityLabels.openMiniPlayerLabel)
          if (!isTv) TextButton(onClick = { fullscreen.value = !fullscreen.value }, content = if (wide) PlayerActivityLabels.exitFullscreenLabel else PlayerActivityLabels.landscapeFullscreenLabel)
          TextButton(onClick = { settingsOpen.value = true }, content = if (wide) PlayerActivityLabels.settingsWideLabel else PlayerActivityLabels.settingsLabel)
        }
        epg?.let { now ->
          Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
              Text("Agora: ${now.current?.title ?: "Sem programação"}", color = Color.White, fontSize = 12.sp, maxLines = 1)
              now.next?.let { Text("A seguir: ${it.title}", color = Color.LightGray, fontSize = 12.sp, maxLines = 1) }
            }
            TextButton(onClick = { epgRevision.intValue++ }, content = PlayerActivityLabels.refreshGuideLabel)
          }
        }
        if (showResume.value && resume != null) Row(verticalAlignment = Alignment.CenterVertically) {
          Text("Continuando de ${PlaybackProgress.label(resume.positionMs)}", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp))
          // Seeks to 0 and deletes the saved position, so the banner hides and the next open also
          // starts from the beginning.
          TextButton(onClick = { player.seekTo(0L); PlaybackProgress.clear(activity, url); showResume.value = false }, content = PlayerActivityLabels.playFromStartLabel)
        }
      }
      // Shown while canSkipIntro accepts the position polled each second against the marker and
      // the duration; pressing it jumps to the marker end.
      intro.value?.let { marker ->
        if (OrbitaResourceRules.canSkipIntro(positionMs.longValue, marker.start, marker.end, player.duration)) Button(onClick = { player.seekTo(marker.end) }, modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp), content = if (wide) PlayerActivityLabels.skipIntroWideLabel else PlayerActivityLabels.skipIntroLabel)
      }
      if (showNextCountdown.value) nextEpisode.value?.let { next ->
        Column(Modifier.align(Alignment.BottomEnd).padding(24.dp).background(Color(0xCC000000)).padding(12.dp)) {
          Text("Próximo episódio em ${nextSeconds.intValue}s", color = Color.White)
          Text(next.name, color = Color.LightGray, fontSize = 12.sp, maxLines = 1)
          Row {
            TextButton(onClick = { showNextCountdown.value = false }, content = PlayerActivityLabels.cancelLabel)
            TextButton(onClick = { showNextCountdown.value = false; activity.openNextEpisode(next) }, content = PlayerActivityLabels.playLabel)
          }
        }
      }
      error.value?.let { message ->
        Column(Modifier.align(Alignment.Center).padding(24.dp).background(Color(0xCC000000)).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
          Text(message, color = Color.White)
          // A recorded HTTP status adds a recovery hint below the message.
          if (httpStatus.intValue > 0) Text(StreamHttpDiagnostics.recoveryHint(httpStatus.intValue), color = Color.LightGray, fontSize = 12.sp)
          TextButton(onClick = retryNow, content = if (wide) PlayerActivityLabels.retryWideLabel else PlayerActivityLabels.retryLabel)
          // The alternative player is offered only for streams, not for downloads.
          if (offlineItem == null) TextButton(onClick = openAlternative, content = if (wide) PlayerActivityLabels.alternativePlayerWideLabel else PlayerActivityLabels.alternativePlayerLabel)
        }
      }
    }
  }
  if (settingsOpen.value) AlertDialog(
    onDismissRequest = { settingsOpen.value = false },
    confirmButton = { TextButton(onClick = { settingsOpen.value = false }, content = PlayerActivityLabels.closeLabel) },
    dismissButton = {
      if (activity.pictureInPictureAvailable()) TextButton(onClick = { settingsOpen.value = false; activity.openMiniPlayer() }, content = PlayerActivityLabels.floatingMiniPlayerLabel)
    },
    text = {
      Column(Modifier.verticalScroll(rememberScrollState())) {
        // Applies the option's override and re-enables its track type, so picking a subtitle also
        // turns subtitles back on if they were disabled.
        val choose = { option: OrbitaTrackOption, type: Int ->
          player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setOverrideForType(option.asOverride()).setTrackTypeDisabled(type, false).build()
        }
        if (audioTracks.value.isNotEmpty()) Text("Áudio", fontSize = 14.sp)
        audioTracks.value.forEach { option -> TextButton(onClick = { choose(option, C.TRACK_TYPE_AUDIO) }) { Text((if (option.selected) "✓ " else "") + option.label) } }
        if (subtitleTracks.value.isNotEmpty()) Text("Legendas", fontSize = 14.sp)
        subtitleTracks.value.forEach { option -> TextButton(onClick = { choose(option, C.TRACK_TYPE_TEXT) }) { Text((if (option.selected) "✓ " else "") + option.label) } }
        Text("Qualidade" + if (currentHeight.intValue > 0) " (atual: ${currentHeight.intValue}p)" else "", fontSize = 14.sp)
        // Automatic lifts only the size cap, setting both dimensions to Int.MAX_VALUE, so the
        // bitrate cap set at build stays.
        TextButton(onClick = { player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE).build() }) { Text("Automática") }
        // Each height caps only the height, so choosing 720 allows any width at up to 720 lines.
        videoHeights.value.forEach { height -> TextButton(onClick = { player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setMaxVideoSize(Int.MAX_VALUE, height).build() }) { Text("${height}p") } }
        if (episode) {
          Text("Abertura", fontSize = 14.sp)
          TextButton(onClick = { introStart.longValue = player.currentPosition }, content = PlayerActivityLabels.markIntroStartLabel)
          // introStart and the current position become start and end; if save returns null, the
          // previous marker stays.
          TextButton(onClick = { intro.value = OrbitaIntroMarkers.save(activity, url, introStart.longValue, player.currentPosition, player.duration) ?: intro.value }, content = PlayerActivityLabels.markIntroEndLabel)
          TextButton(onClick = { OrbitaIntroMarkers.clear(activity, url); intro.value = null }, content = PlayerActivityLabels.removeIntroMarkLabel)
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Próximo episódio automático", modifier = Modifier.weight(1f))
            // Saved at once, so later episodes start with the same choice; currentAutoNext carries
            // it to the listener.
            Switch(checked = autoNext.value, onCheckedChange = { autoNext.value = it; controls.edit().putBoolean("auto_next", it).apply() })
          }
        }
      }
    },
  )
}
