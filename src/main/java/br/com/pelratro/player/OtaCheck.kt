package br.com.pelratro.player

/**
 * Holds an update check's outcome; both trailing flags default to false.
 */
data class OtaCheck(
    val update: OtaRelease?,
    val history: List<String>,
    val published: Boolean,
    val cachedRequired: Boolean = false,
    val testUnavailable: Boolean = false,
)
