/*
 * Looks up movie and series metadata for playlist entries on TMDb, either directly with an API key
 * or bearer token or through a proxy when the credential equals a fixed sentinel value.
 * searchCached is the entry point: it checks a persistent offline cache, then a small in-memory
 * LRU cache, then the network, and writes the result back to both caches. A search cleans the
 * entry name, queries by kind and keeps the best-scoring result. A second request can then fill in
 * synopsis, images and cast. Live entries are never looked up.
 */
package br.com.pelratro.player

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

object TmdbClient {
    /**
     * First four-digit year from 1900 to 2099 found in the raw entry name; for "Duna (2021)" it
     * yields "2021", which is used to reject or boost search results.
     */
    private val releaseYear = Regex("(?:19|20)\\d{2}")

    // Resultados (inclusive ausência) por título e tipo, com no máximo 64 entradas.
    private data class CachedDetails(val at: Long, val detail: TmdbDetails?)
    /**
     * Access-ordered LinkedHashMap, so each read moves an entry to the end and removeEldestEntry
     * evicts the least recently used one when a 65th key is inserted. Null details are stored too,
     * so a title with no match is not searched again while its entry is still valid. Every access
     * is synchronized on the map itself.
     */
    private val detailCache = object : LinkedHashMap<String, CachedDetails>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedDetails>) = size > 64
    }

    /**
     * Busca ou reaproveita os metadados de um título: usa o cache offline fresco,
     * depois o cache em memória (6 h) e só então a rede. Em erro, cai para o
     * cache offline; se não houver nada nele, relança o erro.
     */
        fun searchCached(context: Context, entry: M3uEntry, kind: MediaKind, credential: String): TmdbDetails? {
        if (kind == MediaKind.LIVE) return null
        val offline = TmdbOfflineCache.get(context, entry, kind)
        if (credential.isBlank()) return offline?.details
        // A fresh offline hit that already has cast needs no network at all; without cast it falls
        // through so the direct path can add credits.
        if (offline != null && offline.fresh && offline.details != null && offline.details.cast.isNotBlank()) return offline.details
        // Through the proxy, cast is loaded on demand by loadCast, so any fresh offline details
        // are enough.
        if (offline != null && offline.fresh && offline.details != null && credential == "ORBITA_TMDB_BACKEND_V160") return offline.details
        // Entries whose cleaned titles match case-insensitively share one memory slot per kind.
        val lookupKey = "${kind.name}:${cleanTitle(entry.name).lowercase()}"
        val now = System.currentTimeMillis()
        synchronized(detailCache) {
            // Six hours is 21,600,000 ms; an older entry is ignored here and overwritten after the
            // new lookup.
            detailCache[lookupKey]?.takeIf { now - it.at < 6 * 60 * 60 * 1000L }?.let { return it.detail }
        }
        val fresh = try {
            // With fresh offline details that lack cast, only the detail-and-credits call is made,
            // and its failure keeps the offline details.
            if (offline?.details != null && offline.fresh && credential != "ORBITA_TMDB_BACKEND_V160") {
                runCatching { enrichWithCredits(offline.details, credential) }.getOrElse { offline.details }
            } else if (credential == "ORBITA_TMDB_BACKEND_V160") {
                searchViaProxy(context, entry, kind)
            } else {
                // Enrichment failures are swallowed, so a successful search still returns its base
                // details.
                search(entry, kind, credential)?.let { base -> runCatching { enrichWithCredits(base, credential) }.getOrElse { base } }
            }
        } catch (error: Exception) {
            // Errors from search (auth, rate limit, HTTP status, parsing) land here; any offline
            // copy, even a stale one, is returned instead of the error.
            return offline?.details ?: throw error
        }
        // A null proxy result is not cached, so it neither overwrites the offline copy nor pins an
        // absence in memory for six hours.
        if (credential == "ORBITA_TMDB_BACKEND_V160" && fresh == null) return offline?.details
        TmdbOfflineCache.put(context, entry, kind, fresh)
        synchronized(detailCache) { detailCache[lookupKey] = CachedDetails(now, fresh) }
        // A null search result still falls back to any stale offline details.
        return fresh ?: offline?.details
    }
    // Usa o elenco já presente nos detalhes e, se estiver vazio, consulta os
    // créditos do título (até 8 nomes).
    fun loadCast(context: Context, details: TmdbDetails, credential: String): String {
        if (details.cast.isNotBlank()) return details.cast
        // Without an id there is nothing to query, and without a credential no request can be
        // made, so the blank cast is returned.
        if (details.id <= 0 || credential.isBlank()) return details.cast
        // Through the proxy, a null response yields an empty string rather than an exception.
        val root = if (credential == "ORBITA_TMDB_BACKEND_V160") {
            OrbitaTmdbProxy.request(context, "credits", JSONObject().put("kind", if (details.mediaKind == MediaKind.MOVIE) "movie" else "tv").put("id", details.id)) ?: return ""
        } else {
            val endpoint = if (details.mediaKind == MediaKind.MOVIE) "movie" else "tv"
            // Credentials starting with "eyJ" go in a Bearer header; any other value is sent as
            // the api_key query parameter.
            val url = Uri.parse("https://api.themoviedb.org/3/$endpoint/${details.id}/credits").buildUpon()
                .appendQueryParameter("language", "pt-BR")
                .also { if (!credential.startsWith("eyJ")) it.appendQueryParameter("api_key", credential) }
                .build()
            val connection = URL(url.toString()).openConnection() as HttpURLConnection
            // Redirects are not followed, so a 3xx status falls outside 200..299 and yields an
            // empty cast.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 7500
            connection.readTimeout = 9000
            connection.setRequestProperty("Accept", "application/json")
            if (credential.startsWith("eyJ")) connection.setRequestProperty("Authorization", "Bearer $credential")
            try {
                val code = connection.responseCode
                if (code !in 200..299) return ""
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } catch (error: Exception) {
                // Network and JSON errors end as an empty cast, never an exception.
                return ""
            } finally {
                connection.disconnect()
            }
        }
        val cast = root.optJSONArray("cast") ?: return ""
        // Only the first eight entries are read and distinct runs afterwards, so blank or repeated
        // names leave fewer than eight; names A, A, B give "A · B".
        val parsed = buildList {
            for (index in 0 until minOf(cast.length(), 8)) {
                val name = cast.optJSONObject(index)?.optString("name")?.trim().orEmpty()
                if (name.isNotBlank()) add(name)
            }
        }.distinct()
        return parsed.joinToString(" · ")
    }
fun cleanTitle(name: String): String = TmdbTitleRules.clean(name)

    /**
     * Strips accents by NFD decomposition and mark removal, then turns each run of
     * non-alphanumerics into one space, so "Amélie: O Filme" becomes "amelie o filme". Both the
     * query and result titles pass through this before comparison.
     */
    private fun normalized(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT)
        .replace("[^a-z0-9]+".toRegex(), " ")
        .trim()

    

    private fun searchViaProxy(context: Context, entry: M3uEntry, kind: MediaKind): TmdbDetails? {
        if (kind == MediaKind.LIVE) return null
        val query = cleanTitle(entry.name)
        if (query.isBlank()) return null
        val payload = JSONObject().put("query", query).put("kind", if (kind == MediaKind.MOVIE) "movie" else "tv")
        val root = OrbitaTmdbProxy.request(context, "search", payload) ?: return null
        return parseSearchResult(entry, kind, query, root)
    }

    private fun parseSearchResult(entry: M3uEntry, kind: MediaKind, query: String, root: JSONObject): TmdbDetails? {
        val results = root.optJSONArray("results") ?: return null
        val target = normalized(query)
        if (target.isBlank()) return null
        var best: JSONObject? = null
        var bestScore = 0.0
        // At most the first 20 results are scored, and only a strictly higher score replaces the
        // current best, so ties keep the earlier result.
        for (index in 0 until results.length().coerceAtMost(20)) {
            val item = results.optJSONObject(index) ?: continue
            val titles = listOf(
                item.optString(if (kind == MediaKind.MOVIE) "title" else "name"),
                item.optString(if (kind == MediaKind.MOVIE) "original_title" else "original_name"),
            ).map(::normalized)
            fun score(value: String): Double = when {
                value == target -> 1.0
                // Containment counts only when the target has at least eight characters: "the
                // matrix" against "the matrix reloaded" scores 0.86, while a short target such as
                // "up" must match exactly.
                value.isNotBlank() && target.length >= 8 && (value.contains(target) || target.contains(value)) -> 0.86
                else -> 0.0
            }
            var current = titles.maxOf(::score)
            val expectedYear = releaseYear.find(entry.name)?.value.orEmpty()
            val resultYear = item.optString(if (kind == MediaKind.MOVIE) "release_date" else "first_air_date").take(4)
            // The distance is 0 whenever either year is missing, so undated names or results are
            // neither rejected nor boosted.
            val yearDistance = if (expectedYear.isNotEmpty() && resultYear.length == 4) {
                abs((expectedYear.toIntOrNull() ?: 0) - (resultYear.toIntOrNull() ?: 0))
            } else 0
            // Results more than one year off are discarded; an exact year adds 0.08, so the 0.86
            // example becomes 0.94, while a one-year difference keeps the plain score.
            if (yearDistance > 1) current = 0.0 else if (current > 0.0 && expectedYear.isNotEmpty() && resultYear == expectedYear) current += 0.08
            if (current > bestScore) { bestScore = current; best = item }
        }
        // The 0.85 threshold admits exact matches and containment matches even without the year
        // bonus; everything else returns null.
        val match = best?.takeIf { bestScore >= 0.85 } ?: return null
        // The title falls back to the cleaned query when the result has none; missing image paths
        // become empty strings through imageUrl.
        return TmdbDetails(match.optString(if (kind == MediaKind.MOVIE) "title" else "name", query), match.optString("overview"), imageUrl(match.optString("poster_path"), "w780"), imageUrl(match.optString("backdrop_path"), "w1280"), match.optString(if (kind == MediaKind.MOVIE) "release_date" else "first_air_date").take(4), match.optDouble("vote_average", 0.0), match.optInt("id"), kind)
    }

    /**
     * Only paths starting with "/" become image URLs; anything else, including an empty path,
     * gives an empty string.
     */
    private fun imageUrl(path: String, size: String): String = if (path.startsWith("/")) "https://image.tmdb.org/t/p/$size$path" else ""


    // Busca os detalhes com append_to_response=credits e usa sinopse, pôster, fundo
    // e elenco quando presentes; caso contrário mantém os valores de base. O título nunca muda.
    private fun enrichWithCredits(base: TmdbDetails, credential: String): TmdbDetails {
        if (base.id <= 0 || credential.isBlank()) return base
        val endpoint = if (base.mediaKind == MediaKind.MOVIE) "movie" else "tv"
        val url = Uri.parse("https://api.themoviedb.org/3/$endpoint/${base.id}").buildUpon()
            .appendQueryParameter("language", "pt-BR")
            .appendQueryParameter("append_to_response", "credits")
            .also { if (!credential.startsWith("eyJ")) it.appendQueryParameter("api_key", credential) }
            .build()
        val connection = URL(url.toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 7500
        connection.readTimeout = 10000
        connection.setRequestProperty("Accept", "application/json")
        if (credential.startsWith("eyJ")) connection.setRequestProperty("Authorization", "Bearer $credential")
        return try {
            val code = connection.responseCode
            // A non-2xx status keeps the base details, but connection and parsing exceptions
            // propagate; searchCached wraps this call in runCatching.
            if (code !in 200..299) return base
            val payload = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val cast = payload.optJSONObject("credits")?.optJSONArray("cast")
            val cleanedCast = buildList {
                if (cast != null) {
                    // Up to 12 cast names are read here, more than the eight loadCast reads.
                    for (index in 0 until minOf(cast.length(), 12)) {
                        val actor = cast.optJSONObject(index)?.optString("name").orEmpty()
                        if (actor.isNotBlank()) add(actor)
                    }
                }
            }.distinct()
            fun tmdbImage(path: String, size: String, fallback: String): String = if (path.startsWith("/")) {
                "https://image.tmdb.org/t/p/$size$path"
            } else fallback
            // A blank overview or an empty cast list leaves the base values in place.
            base.copy(
                overview = payload.optString("overview").ifBlank { null } ?: base.overview,
                poster = tmdbImage(payload.optString("poster_path"), "w780", base.poster),
                backdrop = tmdbImage(payload.optString("backdrop_path"), "w1280", base.backdrop),
                cast = cleanedCast.takeIf { it.isNotEmpty() }?.joinToString(" · ") ?: base.cast,
            )
        } finally {
            connection.disconnect()
        }
    }

        /**
         * Failures throw instead of returning null, so searchCached can fall back to offline data;
         * null means no acceptable match.
         */
        fun search(entry: M3uEntry, kind: MediaKind, credential: String): TmdbDetails? {
        if (kind == MediaKind.LIVE || credential.isBlank()) return null
        val query = cleanTitle(entry.name)
        val endpoint = if (kind == MediaKind.MOVIE) "movie" else "tv"
        val url = Uri.parse("https://api.themoviedb.org/3/search/$endpoint").buildUpon()
            .appendQueryParameter("query", query)
            .appendQueryParameter("language", "pt-BR")
            .appendQueryParameter("include_adult", "false")
            .appendQueryParameter("page", "1")
            .also { if (!credential.startsWith("eyJ")) it.appendQueryParameter("api_key", credential) }
            .build()
        val connection = (URL(url.toString()).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            // These timeouts are longer than those of the detail and credit requests.
            connectTimeout = 12_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "OrbitaPlayer/0.4.9")
            if (credential.startsWith("eyJ")) setRequestProperty("Authorization", "Bearer $credential")
        }
        try {
            val status = connection.responseCode
            // 401/403 and 429 get specific IllegalStateException messages; any other non-2xx
            // status fails require with IllegalArgumentException.
            if (status == 401 || status == 403) throw IllegalStateException("Credencial TMDb inválida ou sem permissão (HTTP $status)")
            if (status == 429) throw IllegalStateException("Limite de consultas ao TMDb atingido. Tente novamente mais tarde.")
            require(status in 200..299) { "TMDb indisponível (HTTP $status)" }
            val payload = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            return parseSearchResult(entry, kind, query, payload)
        } finally {
            connection.disconnect()
        }
    }
}
