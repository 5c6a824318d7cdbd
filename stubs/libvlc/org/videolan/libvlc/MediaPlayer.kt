package org.videolan.libvlc

import org.videolan.libvlc.interfaces.AbstractVLCEvent
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.DisplayManager
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Test stand-in for LibVLC's MediaPlayer, the native engine, which cannot run on this JVM (README, "Stand-ins").
 * Compiled from stubs/ onto the test class path ahead of the real AAR classes, with the members the app calls in
 * the same binary form. It keeps the state the app reads (playing, time, length, media, video layout) and tells
 * it through the same events; what a stream or a decoder would tell by itself (time moving on, the end, an error)
 * is told through [report].
 */
class MediaPlayer(private val libVLC: ILibVLC) {
    /** The same event codes as LibVLC's (the app's code holds them inlined). */
    class Event(type: Int, value: Long) : AbstractVLCEvent(type, value) {
        fun getTimeChanged(): Long = arg1

        companion object {
            const val Opening = 258
            const val Playing = 260
            const val Paused = 261
            const val Stopped = 262
            const val EndReached = 265
            const val EncounteredError = 266
            const val TimeChanged = 267
        }
    }

    /** Extends the real listener type: the app's lambdas implement its onEvent. */
    fun interface EventListener : AbstractVLCEvent.Listener<Event>

    private var listener: EventListener? = null
    private var media: IMedia? = null
    private var playing = false
    private var timeMs = 0L
    /** The title's length in ms, as the stream would tell it. */
    var length = 0L
    /** How many times play() started the media. */
    var starts = 0
        private set
    var videoLayout: VLCVideoLayout? = null
        private set
    var released = false
        private set

    fun setEventListener(listener: EventListener?) { this.listener = listener }
    fun setMedia(media: IMedia?) { this.media = media }
    fun getMedia(): IMedia? = media
    fun attachViews(layout: VLCVideoLayout, displayManager: DisplayManager?, subtitles: Boolean, textureView: Boolean) { videoLayout = layout }
    fun detachViews() { videoLayout = null }
    fun isPlaying(): Boolean = playing
    fun getTime(): Long = timeMs
    fun setTime(time: Long): Long { timeMs = time; return time }

    fun play() {
        if (media == null || playing || released) return
        starts++
        report(Event.Opening)
        playing = true
        report(Event.Playing)
    }

    fun pause() {
        if (!playing) return
        playing = false
        report(Event.Paused)
    }

    fun stop() {
        playing = false
        timeMs = 0L
        report(Event.Stopped)
    }

    fun release() {
        released = true
        listener = null
    }

    /** An event as the engine sends it: TimeChanged moves the time to [value]; the end and an error stop playback. */
    fun report(type: Int, value: Long = 0L) {
        when (type) {
            Event.TimeChanged -> timeMs = value
            Event.EndReached, Event.EncounteredError -> playing = false
        }
        listener?.onEvent(Event(type, value))
    }
}
