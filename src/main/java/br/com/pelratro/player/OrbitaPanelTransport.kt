/*
 * Sends a JSON POST to one of a fixed set of panel API routes over HTTPS and returns the HTTP
 * status with the parsed body. The path-style URL is tried first. The index.php query-string form
 * is tried only when the first attempt reports that the route was not found. Response bodies are
 * capped at 8 KiB, and a blank or unparsable body gives a null json instead of an error.
 */
package br.com.pelratro.player

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal object OrbitaPanelTransport {
    data class Reply(val status: Int, val json: JSONObject?) {
        /**
         * Is an empty string when json is null or has no "error" key, so the fallback check below
         * can treat both cases as "no error code".
         */
        val error get() = json?.optString("error", "") ?: ""
    }

    private val allowed = setOf(
        "code/resolve",
        "device/link-status",
        "device/announce-mobile",
        "device/code-bind",
        "device/provision",
        "device/confirm",
        "device/customer-playlists",
        "device/rebind-code",
        "license/status",
    )

    fun post(route: String, data: JSONObject): Reply {
        // An unlisted route fails with IllegalArgumentException before any connection is opened.
        require(route in allowed) { "Rota do painel não permitida." }
        val origin = ManagementAddressRules.normalize("https://painel.example")
            ?: throw IOException("Painel não configurado.")
        // A null from normalize becomes an IOException, but a different non-null origin fails with
        // IllegalArgumentException.
        require(origin == "https://painel.example") { "Origem do painel não autorizada." }
        // Only the query-string URL uses the encoded route, so its slash becomes %2F there, while
        // the path-style URL keeps the raw slash.
        val encoded = URLEncoder.encode(route, "UTF-8")
        val urls = listOf("$origin/api/v1/$route", "$origin/index.php?api_route=$encoded")
        var selected: Reply? = null
        for ((index, url) in urls.withIndex()) {
            val connection = URL(url).openConnection() as HttpsURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                // Redirects are not followed, so a 3xx status is returned as the reply itself.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 9_000
                connection.readTimeout = 12_000
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Cache-Control", "no-store")
                connection.setRequestProperty("User-Agent", "OrbitaPlayer/1.6.25-rc1")
                val body = data.toString().toByteArray(Charsets.UTF_8)
                // The fixed length must equal the UTF-8 byte count, not the character count, or
                // the write fails.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
                val status = connection.responseCode
                // errorStream can be null, and that case is read below as empty text.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val text = if (status == 204 || stream == null) "" else stream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(1_024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // The cap is checked before writing, so exactly 8192 bytes pass, but 8193
                        // throw. The IOException leaves post, and finally still disconnects.
                        if (output.size() + count > 8_192) throw IOException("Resposta do painel muito extensa.")
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray().toString(Charsets.UTF_8)
                }
                // Malformed JSON gives a null json rather than an exception, so the caller still
                // gets the status.
                val json = runCatching {
                    if (text.isNotBlank()) JSONObject(text) else null
                }.getOrNull()
                val reply = Reply(status, json)
                // Overwritten on each attempt, so when the fallback runs, the second URL's reply
                // is the one returned.
                selected = reply
                // Fall back to the index.php route only when the first route itself was not found.
                val alternate = index == 0 &&
                    status in setOf(404, 405) &&
                    (reply.error.isEmpty() || reply.error == "not_found" || reply.error == "method_not_allowed")
                if (!alternate) break
            } finally {
                connection.disconnect()
            }
        }
        return selected ?: throw IOException("Nenhuma resposta do painel.")
    }
}
