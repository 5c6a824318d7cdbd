/*
 * Lists the three categories the classifier can assign to an entry.
 */
package br.com.pelratro.player

enum class MediaKind { LIVE, MOVIE, SERIES }
