/*
 * Checks a typed M3U link: it is trimmed, must be 12–4096 characters, must use http/https with a
 * host, and must have no user info or fragment. It returns the ASCII form, and any failure throws
 * IllegalArgumentException with a user-facing message.
 */
package br.com.pelratro.player

import java.net.URI

object OrbitaDirectSourceRules {
    fun m3uUrl(input: String): String {
        val value = input.trim()
        require(value.length in 12..4096) { "Informe o link M3U completo." }
        val uri = try {
            URI(value)
        } catch (_: Exception) {
            throw IllegalArgumentException("Link M3U inválido.")
        }
        require(
            uri.scheme?.lowercase() in listOf("http", "https") &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                uri.rawFragment == null
        ) { "Informe uma URL M3U HTTP(S) válida." }
        return uri.toASCIIString()
    }
}
