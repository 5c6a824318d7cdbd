/*
 * Pairs a season number with the count of its entries.
 */
package br.com.pelratro.player

data class SeriesSeasonRow(
    val season: Int,
    val count: Int,
)
