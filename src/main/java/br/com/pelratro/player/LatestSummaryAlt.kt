package br.com.pelratro.player

/**
 * Same as latestSummary: reads the store's summary on every call.
 */
fun latestSummaryAlt(store: M3uStorage): CatalogSummary = store.summary()
