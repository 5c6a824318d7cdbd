/*
 * Carries the channel, film and show results of one search.
 */
package br.com.pelratro.player

data class GlobalSearchResults(
    val channels: List<MediaRow>,
    val films: List<MediaRow>,
    val shows: List<SeriesFeature>
)
