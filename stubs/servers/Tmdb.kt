// Stand-in for TMDB (https://api.themoviedb.org/3 and https://image.tmdb.org/t/p/) and for the app's TMDB proxy
// (https://media-backend.example/api/v1/metadata/tmdb), for tests and runs only: search, details with credits, season
// and episode over the titles and API keys in data/tmdb.json; every image path named there answers with the
// placeholder data/placeholder.png. The proxy answers only a well-formed device identity.
package servers

import java.io.File
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers TMDB-shaped JSON and image requests from the titles seeded in tmdb.json. api accepts a
 * bearer token or api_key query that matches a seeded key, splits the path after /3/ and
 * dispatches to search, details, credits, season or episode; a null result becomes 404. proxy
 * reuses those helpers behind a device-identity check.
 */
object Tmdb {
    private val seed = dataJson("tmdb.json")
    private val keys = seed.getJSONArray("api_keys").let { keys -> (0 until keys.length()).map { keys.getString(it) }.toSet() }
    private val titles = mapOf("movie" to seed.getJSONArray("movie").objects(), "tv" to seed.getJSONArray("tv").objects())
    private val images by lazy {
        titles.values.flatten().flatMap { title ->
            listOf(title.optString("poster_path"), title.optString("backdrop_path")) + episodes(title).map { it.optString("still_path") }
        }.filter { it.startsWith("/") }.toSet()
    }

    fun api(call: Call) {
        val credential = call.header("Authorization")?.removePrefix("Bearer ") ?: call.query["api_key"]
        if (credential !in keys) {
            return call.json(401, JSONObject().put("success", false).put("status_code", 7).put("status_message", "Invalid API key: You must be granted a valid key."))
        }
        val part = call.path.removePrefix("/3/").split('/')
        val credits = call.query["append_to_response"].orEmpty().split(',').contains("credits")
        val answer = when {
            part.size == 2 && part[0] == "search" -> search(part[1], call.query["query"].orEmpty(), call.query["include_adult"] == "true")
            part.size == 2 -> details(part[0], part[1], credits)
            part.size == 3 && part[2] == "credits" -> find(part[0], part[1])?.let(::credits)
            part.size == 4 && part[0] == "tv" && part[2] == "season" -> season(part[1], part[3])
            part.size == 6 && part[0] == "tv" && part[2] == "season" && part[4] == "episode" -> episode(part[1], part[3], part[5], credits)
            else -> null
        }
        answer?.let { call.json(200, it) }
            ?: call.json(404, JSONObject().put("success", false).put("status_code", 34).put("status_message", "The resource you requested could not be found."))
    }

    fun image(call: Call) {
        val path = Regex("/t/p/(?:w\\d+|original)(/.+)").matchEntire(call.path)?.groupValues?.get(1)
        if (path in images) call.send(200, File(StandIns.data, "placeholder.png").readBytes(), "image/png") else call.send(404)
    }

    /** The app's proxy: {action: search|credits|episode, identity, query, kind, id, season, episode} → {ok, data}. */
    fun proxy(call: Call) {
        if (call.method != "POST" || call.path != "/api/v1/metadata/tmdb") return call.json(404, error("not_found"))
        val body = call.json
        if (!Panel.validIdentity(body)) return call.json(403, error("device_not_authorized"))
        val kind = body.optString("kind", "tv")
        val id = body.optString("id")
        val data = when (body.optString("action")) {
            "search" -> search(kind, body.optString("query"), false)
            "credits" -> find(kind, id)?.let(::credits)
            "episode" -> episode(id, body.optString("season"), body.optString("episode"), true)
            else -> null
        }
        if (data == null) call.json(404, error("not_found")) else call.json(200, JSONObject().put("ok", true).put("data", data))
    }

    private fun fold(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        .lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

    private fun find(kind: String, id: String) = titles[kind]?.firstOrNull { it.optString("id") == id }

    private fun episodes(title: JSONObject) = title.optJSONArray("seasons")?.objects().orEmpty()
        .flatMap { season -> season.getJSONArray("episodes").objects().map { JSONObject(it.toString()).put("season_number", season.getInt("season_number")) } }

    private fun summary(title: JSONObject) = JSONObject(title.toString()).apply { remove("cast"); remove("seasons") }

    private fun people(names: JSONArray?) = JSONArray().apply {
        (0 until (names?.length() ?: 0)).forEach { put(JSONObject().put("name", names!!.getString(it)).put("order", it)) }
    }

    private fun search(kind: String, query: String, adult: Boolean): JSONObject? {
        val wanted = fold(query).takeIf { it.isNotEmpty() } ?: return null
        val results = titles[kind]?.filter { title ->
            (adult || !title.optBoolean("adult")) && listOf("title", "original_title", "name", "original_name").any { fold(title.optString(it)).contains(wanted) }
        } ?: return null
        // Unlike TMDB, which pages search results twenty at a time, this stub returns every match
        // as page 1 of 1, matched by substring on accent-folded lowercase text.
        return JSONObject().put("page", 1).put("results", JSONArray(results.map(::summary))).put("total_results", results.size).put("total_pages", 1)
    }

    /**
     * Credits carry only cast names and order, with no crew list, unlike TMDB.
     */
    private fun credits(title: JSONObject) = JSONObject().put("id", title.getInt("id")).put("cast", people(title.optJSONArray("cast")))

    private fun details(kind: String, id: String, credits: Boolean): JSONObject? {
        val title = find(kind, id) ?: return null
        return summary(title).apply { if (credits) put("credits", credits(title)) }
    }

    private fun season(id: String, number: String): JSONObject? {
        val episodes = find("tv", id)?.let(::episodes)?.filter { it.optString("season_number") == number }?.takeIf { it.isNotEmpty() } ?: return null
        return JSONObject().put("season_number", number.toInt()).put("episodes", JSONArray(episodes.map { it.put("guest_stars", people(it.optJSONArray("guest_stars"))) }))
    }

    private fun episode(id: String, season: String, number: String, credits: Boolean): JSONObject? {
        val show = find("tv", id) ?: return null
        val episode = episodes(show).firstOrNull { it.optString("season_number") == season && it.optString("episode_number") == number } ?: return null
        val guests = people(episode.optJSONArray("guest_stars"))
        return episode.put("guest_stars", guests).apply { if (credits) put("credits", credits(show).put("guest_stars", guests)) }
    }
}
