/*
 * Bundles the kids section's row lists and EPG URL; every field defaults to empty.
 */
package br.com.pelratro.player

internal data class KidsSnapshot(
    val drawings: List<MediaRow> = emptyList(), val anime: List<MediaRow> = emptyList(),
    val channels: List<MediaRow> = emptyList(), val recent: List<MediaRow> = emptyList(),
    val favorites: List<MediaRow> = emptyList(), val epgUrl: String = ""
)
