/*
 * Show name with season and episode, each defaulting to -1.
 */
package br.com.pelratro.player

data class EpisodeIdentity(val show: String, val season: Int = -1, val episode: Int = -1)
