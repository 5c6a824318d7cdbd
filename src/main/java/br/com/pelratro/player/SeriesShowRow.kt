/*
 * Holds one show's title, entry count and logo string.
 */
package br.com.pelratro.player

data class SeriesShowRow(
    val title: String,
    val count: Int,
    val logo: String,
)
