/*
 * Picks a guide URL. It takes the first of the manual or declared text, after trimming, that
 * passes valid. Otherwise it infers one from the playlist URL, but only for an http or https
 * …/get.php address with non-blank username and password query values. The inferred URL keeps the
 * same scheme, host and port, uses path /xmltv.php, and carries the two raw values. Any parse
 * failure yields an empty string.
 */
package br.com.pelratro.player

import java.net.URI

object EpgSourceResolver {
    fun resolve(manual: String, declared: String, playlistUrl: String): String {
        listOf(manual, declared).map { it.trim() }.firstOrNull(::valid)?.let { return it }
        return inferSameOrigin(playlistUrl)
    }

    fun inferSameOrigin(playlistUrl: String): String = runCatching {
        val uri = URI(playlistUrl.trim())
        if (uri.scheme?.lowercase(java.util.Locale.ROOT) !in setOf("https", "http") ||
            uri.host.isNullOrBlank()) return ""
        val path = uri.path.orEmpty().lowercase(java.util.Locale.ROOT)
        if (!path.endsWith("/get.php") && path != "/get.php") return ""
        // Values stay percent-encoded as received; for a repeated name, toMap keeps the last one.
        val query = uri.rawQuery.orEmpty().split('&').mapNotNull { part ->
            val name = part.substringBefore('=', "").lowercase(java.util.Locale.ROOT)
            val value = part.substringAfter('=', "")
            if (name in setOf("username", "password") && value.isNotBlank()) name to value else null
        }.toMap()
        val username = query["username"] ?: return ""
        val password = query["password"] ?: return ""
        val epg = URI(uri.scheme, null, uri.host, uri.port, "/xmltv.php", null, null)
            .toASCIIString()
        "$epg?username=$username&password=$password"
    }.getOrDefault("")

    fun valid(input: String): Boolean = runCatching {
        val uri = URI(input)
        uri.scheme?.lowercase(java.util.Locale.ROOT) in setOf("https", "http") &&
            !uri.host.isNullOrBlank() && uri.userInfo == null
    }.getOrDefault(false)
}
