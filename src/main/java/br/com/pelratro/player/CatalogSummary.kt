/*
 * Catalog counts and labels; all fields default, so CatalogSummary() is empty.
 */
package br.com.pelratro.player

data class CatalogSummary(
    val label: String = "",
    val source: String = "",
    val total: Int = 0,
    val live: Int = 0,
    val films: Int = 0,
    val series: Int = 0,
    val categories: Int = 0,
    val epgUrl: String = "",
)
