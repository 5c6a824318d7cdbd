package br.com.pelratro.player

/**
 * Pairs a status with a percent; neither value is range-checked here.
 */
data class OtaProgress(
    val status: Int,
    val percent: Int,
)
