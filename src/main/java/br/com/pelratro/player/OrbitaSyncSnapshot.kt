/*
 * Holds favorite hashes and playback bookmarks for backup and sync, combining two copies with
 * merge and converting to and from a schema-1 JSON layout. parse accepts only 64-character
 * lowercase hex keys and plausible bookmarks, and both toJson and parse cap each collection at
 * 2500 entries.
 */
package br.com.pelratro.player

import org.json.JSONArray
import org.json.JSONObject

data class OrbitaSyncSnapshot(
    val favorites: Set<String> = emptySet(),
    val progress: Map<String, PlaybackBookmark> = emptyMap(),
) {
    fun merge(other: OrbitaSyncSnapshot): OrbitaSyncSnapshot = OrbitaSyncSnapshot(
        favorites = favorites + other.favorites,
        progress = (progress.keys + other.progress.keys).associateWith { key ->
            val current = progress[key]
            val incoming = other.progress[key]
            when {
                current == null -> requireNotNull(incoming)
                incoming == null -> current
                incoming.positionMs > current.positionMs -> incoming
                else -> current
            }
        },
    )

    fun toJson(): JSONObject {
        val root = JSONObject()
            .put("schema", 1)
            .put("favorites", JSONArray(favorites.take(2500)))
        val progressJson = JSONObject()
        // Each bookmark is written as a two-element array, position then duration, keyed by its
        // hash.
        progress.entries.take(2500).forEach { (hash, bookmark) ->
            progressJson.put(hash, JSONArray().put(bookmark.positionMs).put(bookmark.durationMs))
        }
        return root.put("progress", progressJson)
    }

    companion object {
        private val HASH = Regex("[a-f0-9]{64}")

        fun parse(data: JSONObject): OrbitaSyncSnapshot {
            require(data.optInt("schema") == 1) { "Formato de backup incompatível." }
            val favorites = mutableSetOf<String>()
            val favoritesJson = data.optJSONArray("favorites") ?: JSONArray()
            // Only the first 2500 array slots are read, and invalid entries still use up slots.
            for (index in 0 until minOf(favoritesJson.length(), 2500)) {
                val hash = favoritesJson.optString(index)
                if (HASH.matches(hash)) favorites += hash
            }
            val progressJson = data.optJSONObject("progress") ?: JSONObject()
            val progress = LinkedHashMap<String, PlaybackBookmark>()
            val keys = progressJson.keys()
            // Unlike favorites, skipped keys do not count toward the 2500 limit; only accepted
            // bookmarks do.
            while (keys.hasNext() && progress.size < 2500) {
                val hash = keys.next()
                if (!HASH.matches(hash)) continue
                val pair = progressJson.optJSONArray(hash) ?: continue
                val position = pair.optLong(0, -1L)
                val duration = pair.optLong(1, -1L)
                // Missing values default to -1 and fail; with a 60000 ms duration the position
                // must lie from 5000 up to but not including 45000.
                if (position >= 5000L &&
                    duration >= 60000L &&
                    position < duration - 15000
                ) progress[hash] = PlaybackBookmark(position, duration)
            }
            return OrbitaSyncSnapshot(favorites, progress)
        }
    }
}
