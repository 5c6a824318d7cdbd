package br.com.pelratro.player

internal data class SeriesShowsPage(
    val rows: List<SeriesShowRow>,
    val total: Int,
)
