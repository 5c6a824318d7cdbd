// Stand-in for the update server (https://updates.example/releases/android/), for tests and runs only: stable.json
// and test.json are built from the releases in data/releases.json and the release files in data/releases/ (their
// real sha256 and size); the APK answers Range requests; a channel with no release answers 404.
package servers

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Updates {
    private val files = File(StandIns.data, "releases")
    /** channel ("stable", "test") → release; a test may publish another one. */
    val channels = Table("updates.channels") { map ->
        val releases = dataJson("releases.json")
        releases.keys().forEach { map[it] = releases.getJSONObject(it).toString() }
    }

    fun handle(call: Call) {
        if (call.method != "GET" && call.method != "HEAD") return call.send(405)
        val name = call.path.removePrefix("/releases/android/")
        val release = when {
            name.endsWith(".json") -> channels[name.removeSuffix(".json")]
            else -> channels.keys().mapNotNull { channels[it] }.firstOrNull { apk(it).name == name }
        } ?: return call.json(404, error("not_found"))
        if (name.endsWith(".json")) call.json(200, manifest(release)) else call.ranged(apk(release).readBytes(), "application/vnd.android.package-archive")
    }

    private fun apk(release: JSONObject) = File(files, "orbita-android-${release.getLong("versionCode")}.apk")

    private fun manifest(release: JSONObject): JSONObject {
        val bytes = apk(release).readBytes()
        return JSONObject().put("schema", 1).put("packageName", release.getString("packageName"))
            .put("versionCode", release.getLong("versionCode")).put("versionName", release.getString("versionName"))
            .put("sha256", sha256(bytes)).put("sizeBytes", bytes.size).put("minimumVersionCode", release.optLong("minimumVersionCode"))
            .put("apk", apk(release).name).put("notes", release.optJSONArray("notes") ?: JSONArray())
            .put("history", release.optJSONArray("history") ?: JSONArray())
    }
}
