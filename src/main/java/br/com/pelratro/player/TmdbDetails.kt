/*
 * Holds a title's details, such as artwork, year and score, with cast empty by default.
 */
package br.com.pelratro.player

data class TmdbDetails(
    val title: String,
    val overview: String,
    val poster: String,
    val backdrop: String,
    val year: String,
    val score: Double,
    val id: Int,
    val mediaKind: MediaKind,
    val cast: String = ""
)
