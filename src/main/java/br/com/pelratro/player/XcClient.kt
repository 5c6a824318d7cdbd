/*
 * Queries the Xtream-Codes JSON endpoint for one portal and turns its user_info block into an
 * XcAccountSummary. accountSummary does the HTTP request, the size-limited read and the parsing,
 * and checkAccess throws when the summary is not authorized. checkAccessForPlaylist builds on
 * checkAccess by tolerating HTTP 404 and 405 failures. Every access failure surfaces as an
 * XcAccessException with a user-facing Portuguese reason.
 */
package br.com.pelratro.player

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import org.json.JSONObject

/** Consulta JSON nativa do Xtream-Codes apenas para validar credenciais e conexões. */
object XcClient {
    fun checkAccess(portal: XcPortal) {
        val summary = accountSummary(portal)
        if (!summary.authorized) {
            throw XcAccessException("Credenciais inválidas, conta suspensa ou expirada.")
        }
    }

    /** Ignora respostas HTTP 404/405 da consulta JSON; as demais falhas de acesso são repassadas. */
    fun checkAccessForPlaylist(portal: XcPortal) {
        try {
            checkAccess(portal)
        } catch (error: XcAccessException) {
            // Matching is done on the message text, which carries a code only for non-2xx
            // responses other than 401 and 403, so those two are always rethrown.
            if (!error.publicReason.contains("HTTP 404") && !error.publicReason.contains("HTTP 405")) throw error
        }
    }

    @Throws(XcAccessException::class, MalformedURLException::class, ProtocolException::class)
    fun accountSummary(portal: XcPortal): XcAccountSummary {
        val connection = URL(portal.apiUrl()).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"; connection.connectTimeout = 12_000
        // Redirects are not followed, so a 3xx reply lands in the non-2xx branch and is reported
        // with its code.
        connection.readTimeout = 15_000; connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "OrbitaPlayer/1.6.25-rc1")
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                val reason = when (code) {
                    401, 403 -> "A origem não autorizou a conta XC."
                    else -> "A origem XC não respondeu à consulta de acesso (HTTP $code)."
                }
                throw XcAccessException(reason)
            }
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The 256,000-byte cap is checked before each write, so an oversized body
                    // fails during reading rather than after buffering it all.
                    if (output.size() + count > 256_000) throw XcAccessException("Resposta XC maior que o permitido.")
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            // Invalid JSON and a missing user_info object both end in the same compatibility
            // error.
            val userInfo = try { JSONObject(bytes.toString(Charsets.UTF_8)).optJSONObject("user_info") } catch (_: Exception) { null }
                ?: throw XcAccessException("A origem não retornou informações XC compatíveis.")
            // auth is accepted as a boolean, the number 1, or the strings "1" or "true"; any other
            // type or value counts as not authorized.
            val auth = when (val value = userInfo.opt("auth")) {
                is Boolean -> value
                is Number -> value.toInt() == 1
                is String -> value == "1" || value.equals("true", ignoreCase = true)
                else -> false
            }
            val status = userInfo.optString("status")
            // A blocking status denies access even when auth is true.
            val blockedByStatus = status.equals("expired", true) || status.equals("banned", true)
                || status.equals("blocked", true) || status.equals("disabled", true)
            // Uses the same millisecond detection as XcAccountFormat.expiry, so the raw number and
            // the label agree.
            val expiryEpochSeconds = userInfo.optString("exp_date").toLongOrNull()?.takeIf { it > 0 }?.let { value ->
                if (value > 10_000_000_000L) value / 1000 else value
            }
            return XcAccountSummary(
                authorized = auth && !blockedByStatus,
                status = XcAccountFormat.status(auth && !blockedByStatus, status),
                activeConnections = XcAccountFormat.count(userInfo.optString("active_cons")),
                maxConnections = XcAccountFormat.count(userInfo.optString("max_connections")),
                expiry = XcAccountFormat.expiry(userInfo.optString("exp_date")),
                expiryEpochSeconds = expiryEpochSeconds
            )
        } finally { connection.disconnect() }
    }
}
