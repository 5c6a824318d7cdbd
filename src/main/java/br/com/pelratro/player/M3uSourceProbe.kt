/*
 * Checks whether an M3U source URL answers over HTTP(S) by requesting its first byte, and
 * describes the returned status code in Portuguese for display.
 */
package br.com.pelratro.player

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

object M3uSourceProbe {
    /**
     * Rejects malformed or non-HTTP(S) URLs and URLs without a host with IllegalArgumentException.
     * Connection failures from reading the response code propagate to the caller.
     */
    fun check(source: String): Int {
        val requested = try {
            URI(source.trim())
        } catch (e: Exception) {
            throw IllegalArgumentException("URL M3U inválida.")
        }
        if (requested.scheme?.lowercase() !in setOf("https", "http") || requested.host.isNullOrBlank()) {
            throw IllegalArgumentException("URL M3U não é HTTP(S).")
        }
        val connection = URL(requested.toASCIIString()).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        // Redirects are not followed, so a 3xx code is returned as-is.
        connection.instanceFollowRedirects = false
        // Asks for only the first byte so the playlist body is not downloaded.
        connection.setRequestProperty("Range", "bytes=0-0")
        connection.setRequestProperty("User-Agent", "OrbitaPlayer/1.6.25-rc1")
        return try {
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Branches are tried in order, so 401, 403, 404 and 429 get specific texts before the general
     * 400..599 range. A code of -1 falls through to the unrecognized message.
     */
    fun describeHttp(code: Int): String = when (code) {
        in 200..299 -> "Origem M3U respondeu normalmente (HTTP $code)."
        in 300..399 -> "A origem solicitou redirecionamento (HTTP $code). A verificação não segue redirecionamentos."
        401, 403 -> "A origem recusou o acesso à lista (HTTP $code)."
        404 -> "Lista não encontrada no endereço informado (HTTP 404)."
        429 -> "O serviço pediu para reduzir as tentativas (HTTP 429)."
        in 400..599 -> "A origem respondeu HTTP $code."
        else -> "Resposta HTTP não reconhecida."
    }
}
