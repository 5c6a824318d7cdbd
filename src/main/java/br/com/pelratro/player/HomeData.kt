/*
 * Groups the home screen's row lists; each defaults to empty, so callers can fill in only some of
 * them by name.
 */
package br.com.pelratro.player

internal data class HomeData(
    val live: List<MediaRow> = emptyList(),
    val films: List<MediaRow> = emptyList(),
    val series: List<SeriesFeature> = emptyList(),
    val continueWatching: List<MediaRow> = emptyList(),
    val favorites: List<MediaRow> = emptyList(),
    val newest: List<MediaRow> = emptyList(),
    val recommendations: List<MediaRow> = emptyList()
)
