/*
 * Runs store initialization first, then reads the catalog summary from it.
 */
package br.com.pelratro.player

suspend fun initializeStore(store: M3uStorage): CatalogSummary {
    store.initialize()
    return store.summary()
}
