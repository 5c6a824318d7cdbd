/*
 * Memoizes CatalogSearchKey.normalize in separate maps for group and show strings, so clearing one
 * map never evicts the other's entries.
 */
package br.com.pelratro.player

/**
 * Normalization cache. Each field is cleared only when it reaches its own hard limit.
 */
class CatalogImportSearchCache {
    private val groups = HashMap<String, String>()
    private val shows = HashMap<String, String>()

    private fun normalize(cache: MutableMap<String, String>, value: String): String {
        if (value.isEmpty()) return ""
        cache[value]?.let { return it }
        val normalized = CatalogSearchKey.normalize(value)
        // Clearing before insert caps each map at 384 entries; the 385th distinct value leaves
        // exactly one.
        if (cache.size >= IMPORT_LIMIT) cache.clear()
        cache[value] = normalized
        return normalized
    }

    fun group(value: String) = normalize(groups, value)
    fun show(value: String) = normalize(shows, value)

    private companion object {
        const val IMPORT_LIMIT = 8 * 48
    }
}
