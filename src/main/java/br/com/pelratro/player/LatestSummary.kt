/*
 * Fetches the catalog summary directly from the store, with no caching.
 */
package br.com.pelratro.player

fun latestSummary(store: M3uStorage): CatalogSummary = store.summary()
