package br.com.pelratro.player

internal data class SeriesSeasonRow(
    val season: Int,
    val count: Int,
)
