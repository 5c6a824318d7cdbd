/*
 * Immutable name and count pair with data-class equality.
 */
package br.com.pelratro.player

data class CategoryFolder(val name: String, val count: Int)
