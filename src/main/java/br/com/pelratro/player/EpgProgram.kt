/*
 * One guide programme: title, description, and Long start and end values.
 */
package br.com.pelratro.player

data class EpgProgram(
    val title: String,
    val description: String,
    val start: Long,
    val end: Long
)
