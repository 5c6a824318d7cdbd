/*
 * Holds a position and a duration together as one value with structural equality.
 */
package br.com.pelratro.player

data class PlaybackBookmark(val positionMs: Long, val durationMs: Long)
