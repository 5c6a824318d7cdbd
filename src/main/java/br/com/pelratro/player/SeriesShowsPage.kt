/*
 * Holds one page of show rows along with a separate total count.
 */
package br.com.pelratro.player

data class SeriesShowsPage(
    val rows: List<SeriesShowRow>,
    val total: Int,
)
