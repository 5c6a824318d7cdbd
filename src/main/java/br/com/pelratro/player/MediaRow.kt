/*
 * Pairs a parsed M3U entry with its numeric id and favorite flag.
 */
package br.com.pelratro.player

data class MediaRow(val id: Long, val entry: M3uEntry, val favorite: Boolean)
