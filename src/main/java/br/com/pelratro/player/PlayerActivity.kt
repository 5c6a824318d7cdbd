package br.com.pelratro.player

import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Player em tela cheia via ExoPlayer. Recebe a entrada via extras do Intent. */
class PlayerActivity : ComponentActivity() {
  private var playerForPip: ExoPlayer? = null
  private var pipAllowed = false
  private var pipSuppressedForNavigation = false
  var inPipMode by mutableStateOf(false)
    private set
  private var pipTransitionPending = false
  private var stoppedForBackground = false
  private var pendingPipExitCheck: Runnable? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  val isPlaybackVisibleOrPip: Boolean get() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || inPipMode || pipTransitionPending
  fun wasStoppedForBackground(): Boolean = stoppedForBackground

  /**
   * Sets the flag that lets onStart re-prepare the media without auto-playing it.
   */
  private fun stopInvisiblePlayback() {
    playerForPip?.pause()
    playerForPip?.stop()
    stoppedForBackground = true
  }

  /**
   * TV devices never get PiP, even when the feature is reported.
   */
  fun pictureInPictureAvailable(): Boolean =
    !TvDeviceSupport.isTv(this) && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

  fun registerPipPlayer(player: ExoPlayer?) {
    playerForPip = player
    // Only a non-null player lifts the navigation suppression; clearing the player leaves it in
    // place.
    if (player != null) pipSuppressedForNavigation = false
    updatePipEligibility(player?.isPlaying == true)
  }

  fun updatePipEligibility(playing: Boolean) {
    val player = playerForPip
    pipAllowed = PipHomeRules.canEnter(
      supported = pictureInPictureAvailable(),
      hasMedia = player != null && player.mediaItemCount > 0,
      userIntendsPlayback = player?.playWhenReady == true,
      navigatingHome = pipSuppressedForNavigation,
      backgroundStopped = stoppedForBackground,
      finishing = isFinishing || isDestroyed,
    )
    // On Android 12+ the system reads these params when Home is pressed, so they are refreshed on
    // every eligibility change; updating pipAllowed alone would not change auto-enter.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && pictureInPictureAvailable() && !isFinishing) setPictureInPictureParams(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).setAutoEnterEnabled(pipAllowed).build())
  }

  fun disablePipForNavigation() {
    pipSuppressedForNavigation = true
    pipAllowed = false
    pipTransitionPending = false
    // Auto-enter is turned off explicitly because params already handed to the system stay in
    // effect otherwise.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && pictureInPictureAvailable() && !isFinishing) setPictureInPictureParams(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).setAutoEnterEnabled(false).build())
  }

  fun openMiniPlayer(): Boolean {
    val player = playerForPip ?: return false
    if (isFinishing || isDestroyed || !pictureInPictureAvailable() || player.mediaItemCount == 0) return false
    val wasPlaying = player.playWhenReady
    val previousOrientation = requestedOrientation
    return try {
      // Set before changing orientation or starting playback so an onStop during the transition
      // does not stop the player.
      pipTransitionPending = true
      // Libera a orientação durante o PiP; é restaurada se a entrada falhar.
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
      // A player stopped for background is IDLE and must be prepared before play() has any effect.
      if (player.playbackState == Player.STATE_IDLE) player.prepare()
      if (!wasPlaying) player.play()
      val entered = enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
      if (!entered) {
        pipTransitionPending = false
        requestedOrientation = previousOrientation
        // Only playback forced on by this call is undone; playback the user had started keeps
        // running.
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
      // Set before the SDK check so that, on Android 12+, the onStop that follows the system's
      // auto-enter does not stop playback.
      pipTransitionPending = true
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !openMiniPlayer()) pipTransitionPending = false
    }
    super.onUserLeaveHint()
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    inPipMode = isInPictureInPictureMode
    pipTransitionPending = false
    // Only one post-exit check may be pending at a time.
    pendingPipExitCheck?.let(mainHandler::removeCallbacks)
    pendingPipExitCheck = null
    // Ao sair do PiP, aguarda a transição do sistema e para a reprodução se a
    // Activity não voltou a ficar visível.
    if (!isInPictureInPictureMode) {
      val checkActivityAfterSystemTransition = Runnable {
        if (PlaybackLifecycleRules.stopAfterPipExit(
            finishing = isFinishing,
            destroyed = isDestroyed,
            visibleAfterExit = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
          )
        ) {
          stopInvisiblePlayback()
        }
        pendingPipExitCheck = null
      }
      pendingPipExitCheck = checkActivityAfterSystemTransition
      // The 350 ms delay gives the system time to bring the Activity back to STARTED after the PiP
      // callback. If it is still not visible when this runs, PiP was closed rather than expanded,
      // so playback is stopped.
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
          // Restores the media paused, so returning from background never resumes playback by
          // itself.
          player.playWhenReady = false
          player.prepare()
        }
      }
      stoppedForBackground = false
    }
  }

  override fun onStop() {
    super.onStop()
    // Playback keeps running while in PiP or while a PiP transition is pending. The 1800 ms
    // fallback posted below uses its own Handler, so onStart and onDestroy do not cancel it; it
    // does nothing once pipTransitionPending is cleared.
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
    // Makes any pending 1800 ms onStop fallback a no-op.
    pipTransitionPending = false
    // Último fail-safe: não deixa o ExoPlayer continuar tocando depois que a
    // Activity for destruída.
    stopInvisiblePlayback()
    playerForPip = null
    super.onDestroy()
  }

  companion object {
    const val EXTRA_URL = "orbita.stream.url"
    const val EXTRA_TITLE = "orbita.stream.title"
    const val EXTRA_GROUP = "orbita.stream.group"
    const val EXTRA_KIND = "orbita.stream.kind"
    const val EXTRA_EPG_URL = "orbita.stream.epgUrl"
    const val EXTRA_TVG_ID = "orbita.stream.tvgId"
    const val EXTRA_START_OVER = "orbita.stream.startOver"
    const val EXTRA_DESCRIPTION = "orbita.stream.description"
    const val EXTRA_OFFLINE_ID = "orbita.stream.offlineId"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val url = intent.getStringExtra(EXTRA_URL).orEmpty()
    val offlineId = intent.getStringExtra(EXTRA_OFFLINE_ID).orEmpty()
    // For the kids profile, offline items take their metadata from storage by URL instead of from
    // the Intent extras.
    val offlineEntry = if (offlineId.isNotBlank() && Profiles.active(this).audience == ProfileAudience.INFANTIL) {
      M3uStorage(this).use { it.entryByUrl(url) }
    } else null
    if (Profiles.active(this).audience == ProfileAudience.INFANTIL) {
      // A missing or unknown kind yields null and the content is rejected.
      val kind = runCatching { MediaKind.valueOf(intent.getStringExtra(EXTRA_KIND).orEmpty()) }.getOrNull()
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
    // Only the exact kind "LIVE" disables resume; a missing kind is resumable.
    val canResume = intent.getStringExtra(EXTRA_KIND) != "LIVE"
    if (url.isBlank()) { finish(); return }
    // Offline metadata, when loaded, takes precedence over the extras for the parental check.
    val entryName = offlineEntry?.name ?: title
    val entryGroup = offlineEntry?.group ?: group
    val entryDescription = offlineEntry?.description ?: description
    if (!ParentalControl.permittedByProfile(this, entryName, entryGroup, entryDescription)) { android.widget.Toast.makeText(this, "Conteúdo indisponível para este perfil.", android.widget.Toast.LENGTH_LONG).show(); finish(); return }
    // Iniciar do começo é um pedido explícito: limpa a posição salva antes de abrir o player.
    if (canResume && intent.getBooleanExtra(EXTRA_START_OVER, false)) PlaybackProgress.clear(this, url)
    setContent {
      // Conteúdo adulto exige PIN até ser desbloqueado.
      val allowed = remember(url) { mutableStateOf(!ParentalControl.isAdult(title, group, description) || ParentalControl.unlocked()) }
      if (!allowed.value) ParentalPinDialog(this, { allowed.value = true }, { finish() }) else StreamPlayer(this, url, title, group, description, tvgId, epg, canResume, offlineId)
    }
  }
}
