/*
 * One page of media rows plus a separate total count.
 */
package br.com.pelratro.player

data class CatalogPage(val rows: List<MediaRow>, val total: Int)
