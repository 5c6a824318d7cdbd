/*
 * Opens M3U playlists from a content URI or over HTTP(S) and returns raw bytes for parsing. fetch
 * checks the URL, sends a conditional GET with any stored ETag and Last-Modified, and then either
 * reports a 304 or wraps the response body, unzipping it when the server marks it gzip. The
 * returned stream owns the connection, so closing it, or the Fetch that holds it, disconnects.
 */
package br.com.pelratro.player

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream

object M3uLoader {
    /**
     * The resolver can return null, and that case becomes an IllegalStateException.
     */
    fun fromFile(context: Context, uri: Uri): InputStream =
        context.contentResolver.openInputStream(uri) ?: error("Arquivo inacessível")

    /**
     * No validators are sent here, so a null stream comes only from a 304.
     */
    fun fromUrl(url: String): InputStream = fetch(url).stream
        ?: error("A playlist não foi recebida da origem.")

    fun fetch(url: String, etag: String? = null, lastModified: String? = null): Fetch {
        val parsed = Uri.parse(url.trim())
        val scheme = parsed.scheme?.lowercase(Locale.ROOT)
        require(scheme in listOf("http", "https") && !parsed.host.isNullOrBlank()) {
            "Informe uma URL HTTP ou HTTPS válida"
        }
        val conn = (URL(parsed.toString()).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12000
            readTimeout = 30000
            // Redirects are not followed, so a 3xx status fails the 2xx check below.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "audio/x-mpegurl, application/vnd.apple.mpegurl, text/plain, */*")
            setRequestProperty("Accept-Encoding", "gzip")
            setRequestProperty("User-Agent", "OrbitaPlayer/1.0.4")
            etag?.takeIf { it.isNotBlank() }?.let { setRequestProperty("If-None-Match", it) }
            lastModified?.takeIf { it.isNotBlank() }?.let { setRequestProperty("If-Modified-Since", it) }
        }
        try {
            val status = conn.responseCode
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                conn.disconnect()
                // The caller's own validators are echoed back because a 304 carries no body to
                // replace them.
                return Fetch(null, notModified = true, etag = etag, lastModified = lastModified)
            }
            require(status in 200..299) { "Servidor retornou HTTP $status. Confira a origem da lista." }
            // Header values are cut to bounded lengths before being stored.
            val responseEtag = conn.getHeaderField("ETag")?.take(200)
            val responseLastModified = conn.getHeaderField("Last-Modified")?.take(150)
            val raw = BufferedInputStream(conn.inputStream, 128 * 1024)
            val encoded = conn.contentEncoding
            // Content-Encoding may list several codings, as in "gzip, identity", and any gzip
            // token triggers decompression.
            val body = if (encoded?.split(',')?.any { it.trim().equals("gzip", true) } == true) {
                GZIPInputStream(raw, 128 * 1024)
            } else {
                raw
            }
            // The finally clause still disconnects when closing the stream throws.
            val managed = object : FilterInputStream(body) { override fun close() { try { super.close() } finally { conn.disconnect() } } }
            return Fetch(managed, false, responseEtag, responseLastModified)
        } catch (error: Throwable) {
            conn.disconnect()
            throw error
        }
    }

    /**
     * Closing a not-modified Fetch does nothing, because its stream is null.
     */
    data class Fetch(val stream: InputStream?, val notModified: Boolean, val etag: String?, val lastModified: String?) : Closeable {
        override fun close() { stream?.close() }
    }
}
