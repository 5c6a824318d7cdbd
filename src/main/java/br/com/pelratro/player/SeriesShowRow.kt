package br.com.pelratro.player

internal data class SeriesShowRow(
    val title: String,
    val count: Int,
    val logo: String,
)
