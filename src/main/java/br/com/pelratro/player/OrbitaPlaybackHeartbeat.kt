/*
 * Reports the current playback state to the panel on the IO dispatcher and returns whether the
 * server answered 2xx. The request always carries the device id, the provision token and the
 * playing flag, and it adds a title and kind only while playing. Any exception, whether from the
 * identity lookup or from the network, is caught and yields false. The short timeouts keep a slow
 * panel from holding the call for long.
 */
package br.com.pelratro.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object OrbitaPlaybackHeartbeat {
    suspend fun send(
        context: Context,
        playing: Boolean,
        title: String,
        kind: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // Declared outside try so that finally can disconnect even when a failure happens after
        // the connection is opened.
        var connection: HttpURLConnection? = null
        try {
            val app = context.applicationContext
            val body = JSONObject()
                .put("device_id", DeviceIdentity.getOrCreate(app))
                .put("provision_token", DeviceIdentity.provisionToken(app))
                .put("playing", playing)
            if (playing) {
                // The title is cut to its first 120 characters.
                body.put("title", title.take(120))
                    .put("kind", kind)
            }
            val payload = body.toString().toByteArray(Charsets.UTF_8)
            connection = (URL("https://painel.example/api/v1/playback/heartbeat")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                instanceFollowRedirects = false
                connectTimeout = 3_500
                readTimeout = 3_500
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setFixedLengthStreamingMode(payload.size)
            }
            connection.outputStream.use { it.write(payload) }
            // The response body is never read; only the status code decides the result.
            connection.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }
}
