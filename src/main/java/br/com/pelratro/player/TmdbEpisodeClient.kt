/*
 * Fetches episode metadata from the TMDB web API, or through OrbitaTmdbProxy for one marker
 * credential, and keeps it in a SharedPreferences cache keyed "series-season-episode". A second
 * store records when each season was bulk-fetched. prefetchSeason fills the cache for a whole
 * season without credits, while searchCached serves fresh entries and otherwise fetches one
 * episode with credits. Every write goes through cacheEpisode, which first runs maintain to bound
 * the cache by age and size at most once an hour.
 */
package br.com.pelratro.player

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object TmdbEpisodeClient {
    private const val CACHE = "orbita_episode_metadata_v142"
    private const val SEASON_PREFS = "orbita_tmdb_season_index_v1611"
    /**
     * Seven days; it limits the age of season markers and decides whether a cached entry that has
     * credits is still fresh.
     */
    private const val TTL_MILLIS = 7L * 24L * 60L * 60L * 1000L

    fun readCached(context: Context, seriesId: Int, season: Int, episode: Int): TmdbEpisodeDetails? {
        // Season 0 is accepted, but series and episode must be positive; a missing or unreadable
        // entry yields null instead of throwing.
        if (seriesId <= 0 || season < 0 || episode <= 0) return null
        val raw = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).getString("$seriesId-$season-$episode", null) ?: return null
        return runCatching { decode(JSONObject(raw)) }.getOrNull()
    }

    /**
     * Kept only in memory, so it is zero in each new process and the first write after start
     * always runs a maintenance pass.
     */
    @Volatile private var lastMaintenance = 0L

    private fun maintain(context: Context) {
        val now = System.currentTimeMillis()
        if (now - lastMaintenance < 60L * 60L * 1000L) return
        lastMaintenance = now
        val episodePrefs = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE)
        // Entries whose value or "saved" field cannot be read count as saved at 0, so they sort
        // last and fall outside the 90-day window.
        val entries = episodePrefs.all.map { (key, value) ->
            key to runCatching { JSONObject(value as String).optLong("saved") }.getOrDefault(0L)
        }.sortedByDescending { it.second }
        val edit = episodePrefs.edit()
        val seasonKeys = HashSet<String>()
        // Because entries are sorted newest first, only the 6000 most recent survive, and any
        // older than 90 days are removed as well.
        entries.forEachIndexed { index, (key, saved) ->
            if (index >= 6000 || now - saved > 90L * 24L * 60L * 60L * 1000L) {
                edit.remove(key)
                // Key "123-2-5" yields "123-2", the season marker format, so evicting any episode
                // also drops its season marker and lets prefetchSeason fetch that season again.
                seasonKeys.add(key.substringBeforeLast('-'))
            }
        }
        edit.apply()
        val seasonPrefs = context.getSharedPreferences(SEASON_PREFS, Context.MODE_PRIVATE)
        val seasonEdit = seasonPrefs.edit()
        seasonPrefs.all.forEach { (key, value) ->
            val saved = value as? Long ?: 0L
            // A marker is kept only if none of its episodes were evicted and it is at most seven
            // days old; a non-Long value counts as 0 and is removed.
            if (key !in seasonKeys && now - saved <= TTL_MILLIS) return@forEach
            seasonEdit.remove(key)
        }
        seasonEdit.apply()
    }

    /**
     * Long text fields are truncated before storing; creditsChecked stays false for season
     * prefetches, so searchCached later refetches those episodes with credits.
     */
    private fun cacheEpisode(context: Context, seriesId: Int, season: Int, episode: Int, value: TmdbEpisodeDetails, creditsChecked: Boolean = false) {
        maintain(context)
        context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit()
            .putString("$seriesId-$season-$episode", JSONObject()
                .put("saved", System.currentTimeMillis())
                .put("name", value.name.take(200)).put("overview", value.overview.take(6000))
                .put("still", value.still.take(300)).put("runtime", value.runtimeMinutes)
                .put("air", value.airDate).put("cast", value.cast.take(1000)).put("creditsChecked", creditsChecked).toString())
            .apply()
    }

    fun prefetchSeason(context: Context, seriesId: Int, season: Int, credential: String): Boolean {
        if (seriesId <= 0 || season < 0 || credential.isBlank()) return false
        val marker = "$seriesId-$season"
        val prefs = context.getSharedPreferences(SEASON_PREFS, Context.MODE_PRIVATE)
        // A marker younger than seven days means the season was already fetched, so this returns
        // true without any network call.
        if (System.currentTimeMillis() - prefs.getLong(marker, 0L) < TTL_MILLIS) return true
        return runCatching {
            // For this marker credential no season request is made and false is returned; single
            // episodes are still served through fetch.
            if (credential == "ORBITA_TMDB_BACKEND_V160") return@runCatching false
            val url = Uri.parse("https://api.themoviedb.org/3/tv/$seriesId/season/$season")
                .buildUpon().appendQueryParameter("language", "pt-BR")
                .apply { if (!credential.startsWith("eyJ")) appendQueryParameter("api_key", credential) }
                .build().toString()
            val connection = URL(url).openConnection() as HttpURLConnection
            // Redirects are not followed, so a 3xx response fails the status check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")
            // Credentials that look like a JWT are sent as a bearer token instead of an api_key parameter
            if (credential.startsWith("eyJ")) connection.setRequestProperty("Authorization", "Bearer $credential")
            try {
                if (connection.responseCode !in 200..299) return@runCatching false
                val root = connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
                val episodes = root.optJSONArray("episodes") ?: return@runCatching false
                for (index in 0 until episodes.length()) {
                    val item = episodes.optJSONObject(index) ?: continue
                    val number = item.optInt("episode_number", -1)
                    if (number > 0) cacheEpisode(context, seriesId, season, number, parseEpisode(item))
                }
                // The marker is written only when the response listed at least one episode, so an
                // empty season is tried again on the next call.
                if (episodes.length() == 0) return@runCatching false
                prefs.edit().putLong(marker, System.currentTimeMillis()).apply()
                true
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
    }

    fun searchCached(context: Context, seriesId: Int, season: Int, episode: Int, credential: String): TmdbEpisodeDetails? {
        if (seriesId <= 0 || season < 0 || episode <= 0) return null
        val key = "$seriesId-$season-$episode"
        val cachedRaw = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).getString(key, null)
        val cachedObject = cachedRaw?.let { runCatching { JSONObject(it) }.getOrNull() }
        val cached = cachedObject?.let(::decode)
        return runCatching {
            // Because && binds tighter than ||, the cache is served when there is no credential,
            // or when it is under seven days old and was stored with credits; a credited entry
            // saved eight days ago is refetched.
            if (cached != null && (credential.isBlank() || System.currentTimeMillis() - cachedObject!!.optLong("saved") < TTL_MILLIS && cachedObject.optBoolean("creditsChecked", false))) {
                cached
            } else if (credential.isNotBlank()) {
                // A null fetch falls back to the cached value, and getOrDefault does the same for
                // any thrown error.
                fetch(context, seriesId, season, episode, credential)?.also { cacheEpisode(context, seriesId, season, episode, it, creditsChecked = true) } ?: cached
            } else {
                cached
            }
        }.getOrDefault(cached)
    }

    /**
     * Reads the cache's own field names; missing ones become empty strings and runtime becomes 0.
     */
    private fun decode(json: JSONObject): TmdbEpisodeDetails = TmdbEpisodeDetails(
        json.optString("name"), json.optString("overview"), json.optString("still"),
        json.optInt("runtime", 0), json.optString("air"), json.optString("cast")
    )

    private fun fetch(context: Context, seriesId: Int, season: Int, episode: Int, credential: String): TmdbEpisodeDetails? {
        // For the marker credential the request goes to OrbitaTmdbProxy.request with "episode" and
        // the three ids, and its JSON is parsed like a direct response.
        if (credential == "ORBITA_TMDB_BACKEND_V160") return OrbitaTmdbProxy.request(
            context, "episode", JSONObject().put("id", seriesId).put("season", season).put("episode", episode)
        )?.let(::parseEpisode)
        val url = Uri.parse("https://api.themoviedb.org/3/tv/$seriesId/season/$season/episode/$episode")
            .buildUpon().appendQueryParameter("language", "pt-BR").appendQueryParameter("append_to_response", "credits")
            .apply { if (!credential.startsWith("eyJ")) appendQueryParameter("api_key", credential) }
            .build().toString()
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 9_000
        connection.readTimeout = 11_000
        connection.setRequestProperty("Accept", "application/json")
        if (credential.startsWith("eyJ")) connection.setRequestProperty("Authorization", "Bearer $credential")
        try {
            // Non-2xx responses give null; network and JSON errors propagate to the runCatching in
            // searchCached.
            if (connection.responseCode !in 200..299) return null
            return connection.inputStream.bufferedReader().use { parseEpisode(JSONObject(it.readText())) }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseEpisode(json: JSONObject): TmdbEpisodeDetails {
        val path = json.optString("still_path")
        // Prefers credits.cast, which is present when append_to_response asked for it, and falls
        // back to guest_stars.
        val cast = json.optJSONObject("credits")?.optJSONArray("cast") ?: json.optJSONArray("guest_stars")
        // Only the first ten entries are read; blank names are skipped and repeats removed, so
        // ["A","","A","B"] gives "A · B".
        val castText = if (cast == null) "" else (0 until minOf(10, cast.length())).mapNotNull { cast.optJSONObject(it)?.optString("name")?.takeIf(String::isNotBlank) }.distinct().joinToString(" · ")
        // A still_path such as "/x.jpg" becomes a w780 image URL; anything not starting with "/"
        // gives an empty string, and negative runtimes become 0.
        return TmdbEpisodeDetails(json.optString("name"), json.optString("overview"), if (path.startsWith("/")) "https://image.tmdb.org/t/p/w780$path" else "", json.optInt("runtime", 0).coerceAtLeast(0), json.optString("air_date"), castText)
    }
}
