/*
 * Turns ExoPlayer callbacks into updates of Compose state held by the player screen. Track changes
 * refresh the audio and subtitle options and a descending list of distinct supported video
 * heights. A playback error goes down an ordered ladder: alternative decoder, embedded fallback,
 * HTTP retries with backoff, network-wait retries, live reconnects, then a final fallback check.
 * The first step that matches writes its state and returns. The listener never reloads playback
 * itself; it only sets retryDelayMillis, increments retryTrigger or raises
 * embeddedFallbackRequested. Reaching READY clears the error and HTTP status, and a finished VOD
 * either closes offline playback or starts the next-episode countdown.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer

/**
 * Holds no state of its own: each decision reads and writes holders supplied by the caller, so
 * retry counts and decoder flags last only as long as the caller keeps those holders.
 */
@UnstableApi
internal class StreamPlayerListener(
    private val audioTrackOptions: MutableState<List<OrbitaTrackOption>>,
    private val subtitleTrackOptions: MutableState<List<OrbitaTrackOption>>,
    private val videoHeights: MutableState<List<Int>>,
    private val currentHeight: MutableIntState,
    private val activity: PlayerActivity,
    private val player: ExoPlayer,
    private val offlineId: String,
    private val vod: Boolean,
    private val httpStatus: MutableIntState,
    private val waitingForNetwork: MutableState<Boolean>,
    private val networkResumeMs: MutableLongState,
    private val decoderErrorCode: MutableIntState,
    private val decoderRecoveryAttempted: MutableState<Boolean>,
    private val alternativeDecoder: MutableState<Boolean>,
    private val resumeAfterDecoderRecoveryMs: MutableLongState,
    private val error: MutableState<String?>,
    private val embeddedFallbackRequested: MutableState<Boolean>,
    private val automaticRetryCount: MutableIntState,
    private val retryDelayMillis: MutableLongState,
    private val retryTrigger: MutableIntState,
    private val url: String,
    private val removeOfflineAfterRelease: MutableState<Boolean>,
    private val currentAutoNext: State<Boolean>,
    private val currentNextEpisode: State<M3uEntry?>,
    private val nextSeconds: MutableIntState,
    private val showNextCountdown: MutableState<Boolean>,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        audioTrackOptions.value = OrbitaPlayerTracks.options(tracks, C.TRACK_TYPE_AUDIO)
        subtitleTrackOptions.value = OrbitaPlayerTracks.options(tracks, C.TRACK_TYPE_TEXT)
        // Example: supported tracks with heights 720, 1080, 720 and -1 give [1080, 720];
        // unsupported tracks are dropped before their height is read, and unknown heights are
        // filtered out.
        videoHeights.value = tracks.groups
            .filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group ->
                (0 until group.length).filter(group::isTrackSupported).map { index ->
                    group.getTrackFormat(index).height
                }
            }.filter { it > 0 }.distinct().sortedDescending()
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Stores the rendered height, which need not match any entry in videoHeights.
        currentHeight.intValue = videoSize.height
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        activity.updatePipEligibility(isPlaying)
    }

    /**
     * The reason is ignored; eligibility is recomputed from the player's actual isPlaying rather
     * than from playWhenReady.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        activity.updatePipEligibility(player.isPlaying)
    }

    override fun onPlayerError(playbackError: PlaybackException) {
        // Walks the whole cause chain, so an HTTP status wrapped inside other exceptions is still
        // found; 0 means no response code was present.
        val responseCode = generateSequence<Throwable>(playbackError) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
            ?.responseCode
            ?: 0
        httpStatus.intValue = responseCode
        waitingForNetwork.value = false
        // The position is saved before any branch runs so that later retry paths can resume from
        // it; negative positions are clamped to 0.
        networkResumeMs.longValue = player.currentPosition.coerceAtLeast(0)
        if (httpStatus.intValue > 0) {
            OrbitaDiagnostics.rememberHttpFailure(activity, httpStatus.intValue)
        }
        // Keeps the code only when it is a decoder error, otherwise 0, which the later branches
        // test.
        decoderErrorCode.intValue = playbackError.errorCode
            .takeIf(OrbitaDecoderRecovery::isDecoderError)
            ?: 0
        // First step: the switch to an alternative decoder happens at most once while
        // decoderRecoveryAttempted stays true, and the early return skips all HTTP and network
        // handling for this error.
        if (OrbitaDecoderRecovery.shouldTryAlternative(
                code = playbackError.errorCode,
                attempted = decoderRecoveryAttempted.value,
                alreadyAlternative = alternativeDecoder.value,
            )
        ) {
            decoderRecoveryAttempted.value = true
            resumeAfterDecoderRecoveryMs.longValue = player.currentPosition.coerceAtLeast(0)
            error.value = "Falha de decodificação. Tentando modo de compatibilidade..."
            alternativeDecoder.value = true
            return
        }
        // Second step: a decoder error that persists on the alternative decoder requests the
        // embedded fallback, but only for streamed, non-offline playback.
        if (decoderErrorCode.intValue != 0 && alternativeDecoder.value && offlineId.isBlank()) {
            error.value = "Tentando reprodutor integrado alternativo..."
            embeddedFallbackRequested.value = true
            return
        }
        // This is the baseline message, and an HTTP status takes precedence over a decoder error.
        // The branches below may overwrite it.
        error.value = when {
            httpStatus.intValue > 0 -> StreamHttpDiagnostics.describe(httpStatus.intValue)
            decoderErrorCode.intValue != 0 -> OrbitaDecoderRecovery.explanation(alternativeDecoder.value)
            else -> "Falha do reprodutor (${playbackError.errorCodeName})."
        }
        // Example: with a limit of 3 and automaticRetryCount at 1, the count becomes 2, the
        // backoff is computed for attempt 2 and the message shows 2/3.
        if (httpStatus.intValue > 0 &&
            automaticRetryCount.intValue < StreamHttpDiagnostics.maxAutomaticRetries(httpStatus.intValue)
        ) {
            automaticRetryCount.intValue++
            retryDelayMillis.longValue = StreamHttpDiagnostics.retryBackoffMillis(
                code = httpStatus.intValue,
                attempt = automaticRetryCount.intValue,
            )
            error.value = "${StreamHttpDiagnostics.describe(httpStatus.intValue)} " +
                "Tentativa ${automaticRetryCount.intValue}/${StreamHttpDiagnostics.maxAutomaticRetries(httpStatus.intValue)} " +
                "em instantes."
            // A retry is requested only by changing this counter, after the delay has been set.
            retryTrigger.intValue++
            return
        }
        // All retry steps share automaticRetryCount, so attempts used by HTTP retries also count
        // toward the network and live limits.
        if (OrbitaResourceRules.networkRetry(
                http = httpStatus.intValue,
                offline = offlineId.isNotBlank(),
                errorName = playbackError.errorCodeName,
                attempts = automaticRetryCount.intValue,
            )
        ) {
            automaticRetryCount.intValue += 1
            networkResumeMs.longValue = player.currentPosition.coerceAtLeast(0)
            // Unlike the live branch below, this path sets waitingForNetwork and refreshes the
            // resume position.
            waitingForNetwork.value = true
            retryDelayMillis.longValue = LiveNetworkRetryRules.delayMillis(automaticRetryCount.intValue)
            // The /3 in this message is fixed text; it is not read from the rules it reports on.
            error.value = "Conexão interrompida. Aguardando retorno da rede (${automaticRetryCount.intValue}/3)."
            retryTrigger.intValue += 1
            return
        }
        // The live reconnect step is tried only when the network-wait step declines.
        if (LiveNetworkRetryRules.mayRetry(
                live = !vod,
                offline = offlineId.isNotBlank(),
                httpStatus = httpStatus.intValue,
                errorName = playbackError.errorCodeName,
                attempts = automaticRetryCount.intValue,
            )
        ) {
            automaticRetryCount.intValue += 1
            retryDelayMillis.longValue = LiveNetworkRetryRules.delayMillis(automaticRetryCount.intValue)
            error.value = "Conexão interrompida. Tentando reconectar canal ao vivo (${automaticRetryCount.intValue}/3)."
            retryTrigger.intValue += 1
            return
        }
        // Last step: if nothing above matched, the message set earlier stays. This check gets
        // whether the fallback was already requested and whether playback is wanted and visible.
        if (LiveHttpFallbackRules.shouldUseVlc(
                live = !vod,
                offline = offlineId.isNotBlank(),
                status = httpStatus.intValue,
                retriesUsed = automaticRetryCount.intValue,
                retryLimit = StreamHttpDiagnostics.maxAutomaticRetries(httpStatus.intValue),
                alreadyRequested = embeddedFallbackRequested.value,
                wantsPlayback = player.playWhenReady,
                isVisible = activity.isPlaybackVisibleOrPip,
            )
        ) {
            error.value = "Origem retornou HTTP ${httpStatus.intValue}. Tentando o reprodutor integrado..."
            embeddedFallbackRequested.value = true
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // PiP eligibility is refreshed on every state change, not only on READY.
        activity.updatePipEligibility(player.isPlaying)
        // READY clears the error text and HTTP status but not automaticRetryCount or the decoder
        // flags, so those limits keep counting.
        if (playbackState == Player.STATE_READY) {
            error.value = null
            httpStatus.intValue = 0
        }
        if (vod && playbackState == Player.STATE_ENDED) {
            // Saved progress for this url is cleared once a VOD ends.
            PlaybackProgress.clear(activity, url)
            // Finished offline playback pauses, marks the copy for removal after release, disables
            // PiP and then closes the activity.
            if (offlineId.isNotBlank()) {
                player.pause()
                removeOfflineAfterRelease.value = true
                activity.disablePipForNavigation()
                activity.finish()
            } else if (currentAutoNext.value && currentNextEpisode.value != null) {
                // Starts the next-episode countdown at 8 only when auto-next is on and a next
                // episode exists.
                nextSeconds.intValue = 8
                showNextCountdown.value = true
            }
        }
    }
}
