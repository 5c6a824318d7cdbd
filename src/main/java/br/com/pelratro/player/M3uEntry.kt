/*
 * One playlist item; its optional metadata fields default to empty strings.
 */
package br.com.pelratro.player

data class M3uEntry(
    val name: String,
    val group: String,
    val url: String,
    val logo: String = "",
    val tvgId: String = "",
    val description: String = "",
)
