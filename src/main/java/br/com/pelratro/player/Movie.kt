/*
 * Holds the display fields of one catalog title, with year and duration kept as text.
 */
package br.com.pelratro.player

internal data class Movie(
    val id: Int,
    val title: String,
    val kind: String,
    val genre: String,
    val synopsis: String,
    val year: String,
    val duration: String,
    val poster: Int,
    val badge: String,
)
