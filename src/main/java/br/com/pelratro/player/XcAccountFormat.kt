/*
 * Turns raw user_info strings into Portuguese display text for counts, status, expiry and
 * connection usage; every function is stateless and maps missing or unparsable input to null or a
 * fallback label.
 */
package br.com.pelratro.player

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object XcAccountFormat {
    /**
     * Blank, non-numeric or negative input gives null, so only counts of zero or more survive.
     */
    fun count(value: String?): Int? = value?.trim()?.toIntOrNull()?.takeIf { it >= 0 }

    /**
     * An "active" raw status still reads as unauthorized when authorized is false.
     */
    fun status(authorized: Boolean, raw: String?): String = when (raw?.trim()?.lowercase()) {
        "active" -> if (authorized) "Ativa" else "Acesso não autorizado"
        "expired" -> "Expirada"
        "banned", "blocked", "disabled" -> "Bloqueada"
        else -> if (authorized) "Não informado" else "Acesso não autorizado"
    }

    fun expiry(raw: String?): String {
        val raw = raw?.trim()?.toLongOrNull()?.takeIf { it > 0L } ?: return "Não informada"
        return try {
            // Values above ten billion are read as milliseconds, e.g. 1700000000000 becomes
            // 1700000000 seconds.
            val seconds = if (raw > 10_000_000_000L) raw / 1000 else raw
            Instant.ofEpochSecond(seconds)
                .atZone(ZoneId.of("America/Sao_Paulo"))
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.forLanguageTag("")))
        } catch (_: Exception) {
            "Não informada"
        }
    }

    fun connectionLabel(current: Int?, maximum: Int?): String = when {
        current == null && maximum == null -> "Limite não informado pelo servidor"
        current == null -> "Limite informado: $maximum conexão(ões)"
        maximum == null -> "Conexões em uso: $current (limite não informado)"
        else -> "$current de $maximum conexão(ões)"
    }
}
