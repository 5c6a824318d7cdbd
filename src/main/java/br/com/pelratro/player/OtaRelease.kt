package br.com.pelratro.player

/**
 * Bundles one release's manifest values and channel; nothing here validates them.
 */
data class OtaRelease(
    val code: Long,
    val name: String,
    val hash: String,
    val size: Long,
    val minimum: Long,
    val notes: List<String>,
    val history: List<String>,
    val channel: String,
)
