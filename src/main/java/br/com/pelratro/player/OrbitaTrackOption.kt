/*
 * Pairs a Media3 track group and index with its label and selection state, convertible into an
 * override.
 */
package br.com.pelratro.player

import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride

data class OrbitaTrackOption(
    val group: TrackGroup,
    val trackIndex: Int,
    val label: String,
    val selected: Boolean,
) {
    fun asOverride(): TrackSelectionOverride = TrackSelectionOverride(group, trackIndex)
}
