/*
 * Announces this device's identity to a remote endpoint on a background thread, throttled by
 * timestamps kept in a private preferences file. schedule decides whether to send: after a success
 * it waits 30 minutes, but while the stable id differs from the current id it retries every 5
 * minutes instead. The worker migrates the registered identity and then posts a JSON body with the
 * device id, virtual MAC and provision token. On a 200 response it reuses that body to query link
 * status and caches an accepted playlist state with its check time. All network errors are
 * swallowed.
 */
package br.com.pelratro.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONObject

object OrbitaDeviceAnnouncement {
    fun schedule(context: Context) {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences("orbita_installation_announce_1622", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val stableId = DeviceIdentity.stableId(appContext)
        // Migration counts as needed only when a stable id exists and differs from what
        // getOrCreate returns.
        val migrationNeeded = stableId != null && stableId != DeviceIdentity.getOrCreate(appContext)
        // For example, if last_ok is 10:00 and now is 10:20, then 20 minutes is under 30, so it
        // returns. A missing key reads as 0, so the first call proceeds.
        if (!migrationNeeded && now - preferences.getLong("last_ok", 0L) < 30 * 60 * 1000L) return
        if (migrationNeeded && now - preferences.getLong("migration_try", 0L) < 5 * 60 * 1000L) return
        // The stamp is written before the thread starts, so calls within 5 minutes spawn no
        // further attempts, even if this one fails.
        if (migrationNeeded) preferences.edit().putLong("migration_try", now).apply()
        Thread {
            var connection: HttpURLConnection? = null
            try {
                // This runs before the body is built, so the id read below reflects whatever state
                // this call leaves.
                DeviceIdentity.migrateRegisteredIdentity(appContext)
                connection = (URL("https://media-host.example/api/v1/device/announce-mobile").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    // Redirects are not followed, so a 3xx response is just a non-200 code and
                    // records nothing.
                    instanceFollowRedirects = false
                    connectTimeout = 5_000
                    readTimeout = 5_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                }
                val body = JSONObject()
                    .put("device_id", DeviceIdentity.getOrCreate(appContext))
                    .put("virtual_mac", DeviceIdentity.virtualMac(appContext))
                    .put("provision_token", DeviceIdentity.provisionToken(appContext))
                    .toString()
                    .toByteArray(Charset.forName("UTF-8"))
                // The length is the UTF-8 byte count rather than the character count, and it must
                // be set before the output stream is opened.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
                val code = connection.responseCode

                // Clearing last_ok lifts the 30-minute throttle, so the next schedule call sends
                // again.
                if (code == 409) preferences.edit().remove("last_ok").apply()
                if (code == 200) {
                    // Only a 200 response refreshes last_ok; other codes leave the previous value
                    // in place.
                    preferences.edit().putLong("last_ok", System.currentTimeMillis()).apply()

                    // The same body is reused to query the playlist link state; failures here are ignored.
                    var checkAttempt: HttpURLConnection? = null
                    try {
                        checkAttempt = (URL("https://media-host.example/api/v1/device/link-status").openConnection() as HttpURLConnection).apply {
                            requestMethod = "POST"
                            doOutput = true
                            instanceFollowRedirects = false
                            connectTimeout = 2_500
                            readTimeout = 3_000
                            setRequestProperty("Content-Type", "application/json")
                            setRequestProperty("Accept", "application/json")
                        }
                        checkAttempt.setFixedLengthStreamingMode(body.size)
                        checkAttempt.outputStream.use { it.write(body) }
                        if (checkAttempt.responseCode == 200) {
                            val response = checkAttempt.inputStream.bufferedReader(Charsets.UTF_8).use {
                                it.readText().take(512)
                            }
                            val state = JSONObject(response).optString("playlist_state")
                            // A missing field makes optString return an empty string. That value,
                            // and any unlisted value, leaves the cached state and its timestamp
                            // unchanged.
                            if (state in listOf("linked", "blocked", "unassigned", "unavailable", "source_unavailable")) {
                                preferences.edit()
                                    .putString("playlist_state", state)
                                    .putLong("playlist_checked_at", System.currentTimeMillis())
                                    .apply()
                            }
                        }
                    } catch (ignored: Exception) { } finally {
                        checkAttempt?.disconnect()
                    }
                }
            } catch (ignored: Exception) { } finally {
                // Runs on both success and failure, after the nested link-status connection has
                // already been closed.
                connection?.disconnect()
            }
        }.apply { name = "orbita-mac-announcement"; start() }
    }
}
