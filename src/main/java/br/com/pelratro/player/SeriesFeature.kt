/*
 * Carries one feature's group, title, item count and logo string.
 */
package br.com.pelratro.player

data class SeriesFeature(
    val group: String,
    val title: String,
    val count: Int,
    val logo: String,
)
