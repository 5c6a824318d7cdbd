// Stand-in for the user's IPTV provider on http://iptv.example:8080 (127.0.0.1:8080), for tests and runs only: the
// Xtream Codes API over the accounts and catalogue in data/iptv.json (player_api.php, get.php, xmltv.php), the plain
// M3U lists data/*.m3u (/m3u/<name>?username=&password=) with their gzipped XMLTV (/m3u/guia.xml.gz), ETag,
// Last-Modified and gzip; and the media paths (/live|movie|series/<user>/<password>/<id>.<ext>), which serve the
// sample data/sample.wav with Range (or, for a title with "seconds", that much silence in its format; for a .m3u8
// path, an HLS playlist of the title), or the HTTP error that the title names in the data file.
package servers

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object Iptv {
    private val seed = dataJson("iptv.json")
    private val loaded = System.currentTimeMillis()
    private val accounts = seed.getJSONArray("accounts").objects().associateBy { it.getString("username") }
    private val live = seed.getJSONArray("live").objects()
    private val movies = seed.getJSONArray("movies").objects()
    private val series = seed.getJSONArray("series").objects()
    private val episodes = series.flatMap { show -> show.getJSONArray("episodes").objects().map { show to it } }
    /** name → {text, modified}: the plain lists; [publish] changes one. */
    private val lists = Table("iptv.lists") { map ->
        StandIns.data.listFiles { file -> file.name.endsWith(".m3u") }.orEmpty().forEach {
            map[it.name] = JSONObject().put("text", it.readText()).put("modified", it.lastModified()).toString()
        }
    }

    fun publish(name: String, text: String) {
        lists[name] = JSONObject().put("text", text).put("modified", System.currentTimeMillis())
    }

    fun handle(call: Call) {
        val media = Regex("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.\\w+").matchEntire(call.path)
        val account = if (media != null) account(media.groupValues[2], media.groupValues[3]) else account(call.query["username"], call.query["password"])
        when {
            call.path == "/player_api.php" -> call.json(200, userInfo(account))
            call.path == "/m3u/guia.xml.gz" -> call.send(200, gzip(guide()), "application/gzip")
            account == null -> call.send(401)
            !usable(account) -> call.send(403)
            call.path == "/get.php" -> call.document(playlist(account, call.query["output"]).toByteArray(), "audio/x-mpegurl", loaded)
            call.path == "/xmltv.php" -> call.document(guide(), "application/xml", loaded)
            call.path.startsWith("/m3u/") -> lists[call.path.removePrefix("/m3u/")]?.let {
                call.document(it.getString("text").toByteArray(), "audio/x-mpegurl", it.getLong("modified"))
            } ?: call.send(404)
            media != null -> stream(call, media.groupValues[1], media.groupValues[4])
            else -> call.send(404)
        }
    }

    private fun account(user: String?, password: String?) = accounts[user]?.takeIf { it.getString("password") == password }

    private fun expiry(account: JSONObject) = loaded / 1000 + account.getLong("days") * 86_400

    private fun usable(account: JSONObject) = account.getString("status") == "Active" && expiry(account) * 1000 > System.currentTimeMillis()

    private fun userInfo(account: JSONObject?): JSONObject {
        if (account == null) return JSONObject().put("user_info", JSONObject().put("auth", 0))
        val info = JSONObject().put("username", account.getString("username")).put("auth", 1)
            .put("status", if (account.getString("status") == "Active" && !usable(account)) "Expired" else account.getString("status"))
            .put("exp_date", expiry(account).toString()).put("is_trial", "0").put("active_cons", "0")
            .put("max_connections", account.getInt("max_connections").toString())
        return JSONObject().put("user_info", info).put("server_info", JSONObject().put("url", "iptv.example").put("port", "8080")
            .put("server_protocol", "http").put("timestamp_now", System.currentTimeMillis() / 1000))
    }

    private fun playlist(account: JSONObject, output: String?): String {
        val credentials = account.getString("username") + "/" + account.getString("password")
        val query = "username=" + account.getString("username") + "&password=" + account.getString("password")
        val text = StringBuilder("#EXTM3U url-tvg=\"${StandIns.IPTV}/xmltv.php?$query\"\n")
        fun entry(name: String, attributes: String, group: String, url: String) =
            text.append("#EXTINF:-1 tvg-name=\"$name\"$attributes group-title=\"$group\",$name\n$url\n")
        live.forEach { entry(it.getString("name"), " tvg-id=\"${it.getString("epg")}\"", it.getString("group"), "${StandIns.IPTV}/live/$credentials/${it.getInt("id")}.${if (output == "m3u8") "m3u8" else "ts"}") }
        movies.forEach { entry(it.getString("name"), " description=\"${it.optString("description")}\"", it.getString("group"), "${StandIns.IPTV}/movie/$credentials/${it.getInt("id")}.${it.getString("ext")}") }
        episodes.forEach { (show, episode) ->
            val name = "%s S%02dE%02d".format(show.getString("name"), episode.getInt("season"), episode.getInt("episode"))
            entry(name, "", show.getString("group"), "${StandIns.IPTV}/series/$credentials/${episode.getInt("id")}.${show.getString("ext")}")
        }
        return text.toString()
    }

    /** XMLTV for the live channels: each repeats its schedule, [minutes] per programme, from yesterday to tomorrow (UTC). */
    private fun guide(): ByteArray {
        val time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        val from = LocalDate.now(ZoneOffset.UTC).minusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant()
        fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n")
        live.forEach { xml.append("<channel id=\"${escape(it.getString("epg"))}\"><display-name>${escape(it.getString("name"))}</display-name></channel>\n") }
        live.forEach { channel ->
            val schedule = channel.getJSONArray("schedule")
            var start: Instant = from
            var index = 0
            while (start < from.plusSeconds(3 * 86_400)) {
                val end = start.plusSeconds(channel.getLong("minutes") * 60)
                xml.append("<programme start=\"${time.format(start)}\" stop=\"${time.format(end)}\" channel=\"${escape(channel.getString("epg"))}\">")
                    .append("<title>${escape(schedule.getString(index++ % schedule.length()))}</title><desc>${escape(channel.getString("name"))}</desc></programme>\n")
                start = end
            }
        }
        return xml.append("</tv>\n").toString().toByteArray()
    }

    private fun stream(call: Call, kind: String, id: String) {
        val item = when (kind) {
            "live" -> live.firstOrNull { it.getInt("id").toString() == id }
            "movie" -> movies.firstOrNull { it.getInt("id").toString() == id }
            else -> episodes.map { it.second }.firstOrNull { it.getInt("id").toString() == id }
        } ?: return call.send(404)
        if (item.has("error")) return call.send(item.getInt("error"))
        if (call.path.endsWith(".m3u8")) return call.send(200, hls(id, call.query["media"] != null), "application/vnd.apple.mpegurl")
        // Every title here, live channel, film or episode, gets the same audio-only WAV bytes (the
        // shared sample, or silence of its length) as audio/wav, whatever extension the path asks
        // for, even .ts. A real Xtream Codes server would instead stream that channel's or file's
        // own media in the requested container.
        call.ranged(if (item.has("seconds")) silence(item.getInt("seconds")) else File(StandIns.data, "sample.wav").readBytes(), "audio/wav")
    }

    /** A title asked for as HLS: a multivariant playlist that names its codecs and size, then its media playlist. */
    private fun hls(id: String, media: Boolean): ByteArray = (
        if (media) "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:10.0,\n$id.ts\n#EXT-X-ENDLIST\n"
        else "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.42e00a,mp4a.40.2\",RESOLUTION=640x360\n$id.m3u8?media=1\n"
        ).toByteArray()

    /** [seconds] of silence in the sample's format (8 kHz, 8-bit mono), for a title long enough to resume. */
    private fun silence(seconds: Int): ByteArray {
        val size = 8_000 * seconds
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put(File(StandIns.data, "sample.wav").readBytes(), 0, 44)
            .putInt(4, 36 + size).putInt(40, size).array().also { it.fill(0x80.toByte(), 44) }
    }
}
