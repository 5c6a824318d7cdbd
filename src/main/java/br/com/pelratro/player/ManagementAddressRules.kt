/*
 * Validates management addresses and pairing codes typed by the user. normalize returns the
 * trimmed https address without trailing slashes, or null for any rejected input. validPairCode
 * only answers yes or no.
 */
package br.com.pelratro.player

import java.net.URI
import java.util.Locale

object ManagementAddressRules {
    private val pairCode = Regex("ORB9-[A-F0-9]{40}")

    /** Regras mínimas de confiança para um endereço de gestão.
     *  Retorna null quando o endereço não deve ser usado.
     */
    fun normalize(input: String): String? {
        val normalized = input.trim().trimEnd('/')
        if (normalized.length !in 12..240) return null
        val uri = try { URI(normalized) } catch (e: Exception) { return null }
        if (uri.scheme?.lowercase(Locale.ROOT) != "https") return null
        val host = uri.host ?: return null
        if (host.isBlank() || uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return null
        val path = uri.rawPath?.takeIf { it.isNotEmpty() }
        if (path != null && !Regex("/[a-zA-Z0-9/_-]*").matches(path)) return null
        if (host.equals("localhost", true) || host.endsWith(".local", true) || host.endsWith(".internal", true)) return null
        // The path pattern above accepts empty segments, so any path containing "//" is rejected
        // here.
        if (!uri.rawPath.orEmpty().contains("//")) return normalized
        return null
    }

    /**
     * Input is trimmed and uppercased first, so lowercase hex digits also pass.
     */
    fun validPairCode(input: String): Boolean = pairCode.matches(input.trim().uppercase())
}
