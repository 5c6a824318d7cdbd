package br.com.pelratro.player

import java.net.URI
import java.net.URLEncoder

object OrbitaReusableCodeRules {
    private val CODE = Regex("[A-Z0-9][A-Z0-9_-]{3,63}")

    /**
     * Trimmed and upper-cased, as OrbitaCodeBinding sends it; null when it is not a panel code.
     */
    fun normalizeCode(input: String): String? = input.trim().uppercase().takeIf { CODE.matches(it) }

    /** An http(s) server base with a host and no user-info, query or fragment, without the final "/". */
    fun xcServer(serverUrl: String): String {
        val value = serverUrl.trim().trimEnd('/')
        val uri = URI(value)
        require(
            uri.scheme?.lowercase() in listOf("http", "https") && !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null
        ) { "Servidor XC inválido." }
        return value
    }

    /** Fills the panel's {username} and {password} placeholders, URL-encoded, and checks the link. */
    fun m3uUrl(template: String, user: String, password: String): String =
        OrbitaDirectSourceRules.m3uUrl(
            template.replace("{username}", URLEncoder.encode(user, "UTF-8"))
                .replace("{password}", URLEncoder.encode(password, "UTF-8"))
        )
}
