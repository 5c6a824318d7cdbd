/*
 * Holds one episode's metadata, with cast as one joined string.
 */
package br.com.pelratro.player

data class TmdbEpisodeDetails(
    val name: String,
    val overview: String,
    val still: String,
    val runtimeMinutes: Int,
    val airDate: String,
    val cast: String = ""
)
