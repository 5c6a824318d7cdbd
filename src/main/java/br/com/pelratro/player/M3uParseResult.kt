/*
 * Parsed playlist entries, with a flag marking the list as truncated.
 */
package br.com.pelratro.player

data class M3uParseResult(
    val entries: List<M3uEntry>,
    val truncated: Boolean,
)
