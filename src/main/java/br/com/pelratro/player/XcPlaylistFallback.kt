/*
 * Tries get.php URL variants for a portal in order and returns the first response that starts like
 * an M3U playlist. Cache validators go out and come back only for the primary URL, and a
 * not-modified answer is returned at once.
 */
package br.com.pelratro.player

import java.io.PushbackInputStream

/** Recuperação controlada de URLs get.php quando um provedor rejeita apenas o parâmetro output. */
object XcPlaylistFallback {
    internal fun candidateUrls(portal: XcPortal): List<String> {
        val primary = portal.playlistUrl()
        // If the primary URL lacks "&output=ts", this equals the primary URL and the third
        // candidate appends to the full URL.
        val withoutOutput = primary.substringBeforeLast("&output=ts")
        val hlsOutput = "$withoutOutput&output=m3u8"
        return listOf(primary, withoutOutput, hlsOutput)
    }

    fun fetch(
        portal: XcPortal,
        etag: String? = null,
        lastModified: String? = null
    ): M3uLoader.Fetch {
        for ((index, url) in candidateUrls(portal).withIndex()) {
            val fetched = try {
                M3uLoader.fetch(
                    url,
                    if (index == 0) etag else null,
                    if (index == 0) lastModified else null
                )
            } catch (error: IllegalArgumentException) {
                // The status is recovered from the exception message; a message without an HTTP
                // code yields null and is rethrown.
                val status = Regex("""HTTP (\d{3})""").find(error.message.orEmpty())
                    ?.groupValues?.getOrNull(1)?.toIntOrNull()
                if (status in setOf(400, 404, 405)) continue
                throw error
            }
            if (fetched.notModified) {
                return fetched
            }
            val stream = fetched.stream ?: continue
            // A single read may return fewer than 1024 bytes; whatever was read is pushed back so
            // the caller receives the whole stream.
            val pushback = PushbackInputStream(stream, 1024)
            val buffer = ByteArray(1024)
            val count = pushback.read(buffer)
            if (count > 0) {
                pushback.unread(buffer, 0, count)
            }
            // Leading BOM and whitespace are dropped only from the preview, not from the stream.
            val preview = if (count > 0) String(buffer, 0, count, Charsets.UTF_8).trimStart('\uFEFF', ' ', '\t', '\r', '\n') else ""
            if (preview.startsWith("#EXTM3U", ignoreCase = true) || preview.startsWith("#EXTINF", ignoreCase = true)) {
                return M3uLoader.Fetch(
                    stream = pushback,
                    notModified = false,
                    etag = if (index == 0) fetched.etag else null,
                    lastModified = if (index == 0) fetched.lastModified else null
                )
            }
            // Non-playlist bodies are closed before trying the next candidate.
            pushback.close()
        }
        throw XcAccessException(
            "A origem XC não disponibilizou uma playlist M3U válida em get.php. " +
                "Confira a URL base do portal ou peça ao provedor a URL M3U autorizada."
        )
    }

}
