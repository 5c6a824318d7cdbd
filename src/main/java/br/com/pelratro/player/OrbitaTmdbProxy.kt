/*
 * Posts a metadata action with device identity fields and whitelisted parameters to a fixed HTTPS
 * endpoint, returning the response's data object or null. Every failure, whether a rejected
 * parameter, an oversized body, a non-200 status, an oversized or malformed reply or any
 * exception, yields null, and the connection is closed in finally.
 */
package br.com.pelratro.player

import android.content.Context

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

object OrbitaTmdbProxy {
    const val MODE = "ORBITA_TMDB_BACKEND_V160"

    private const val MAX_BYTES = 256 * 1024
    private val allowedParams = setOf("query", "kind", "id", "season", "episode")

    fun request(context: Context, action: String, params: JSONObject): JSONObject? {
        var connection: HttpsURLConnection? = null
        return try {
            val appContext = context.applicationContext
            val url = URL("https://media-backend.example/api/v1/metadata/tmdb")
            if (url.protocol != "https") return null
            val payload = JSONObject()
                .put("action", action)
                .put("device_id", DeviceIdentity.getOrCreate(appContext))
                .put("virtual_mac", DeviceIdentity.virtualMac(appContext))
                .put("provision_token", DeviceIdentity.provisionToken(appContext))
            params.keys().forEach { key ->
                if (key !in allowedParams) return null
                payload.put(key, params.get(key))
            }
            val body = payload.toString().toByteArray(Charsets.UTF_8)
            if (body.size > 8192) return null
            connection = url.openConnection() as HttpsURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // With redirects off, a 3xx reply fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 4500
            connection.readTimeout = 8500
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            // The body length is known in advance, so fixed-length mode sends it without chunking.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val output = ByteArrayOutputStream()
            var total = 0
            var oversized = false
            connection.inputStream.use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    total += read
                    // The total is checked before writing, so a reply of 262145 bytes or more is
                    // dropped, while exactly 262144 passes.
                    if (total > MAX_BYTES) { oversized = true; break }
                    output.write(buffer, 0, read)
                }
            }
            if (oversized) return null
            // A reply without ok set to true, or without a data object, gives null.
            JSONObject(output.toString(Charsets.UTF_8.name())).takeIf { it.optBoolean("ok", false) }?.optJSONObject("data")
        } catch (_: Exception) { null } finally { connection?.disconnect() }
    }
}
