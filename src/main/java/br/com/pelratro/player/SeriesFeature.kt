package br.com.pelratro.player

internal data class SeriesFeature(
    val group: String,
    val title: String,
    val count: Int,
    val logo: String,
)
