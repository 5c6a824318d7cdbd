/*
 * Picks an EPG status message by checking guide sources in a fixed priority order.
 */
package br.com.pelratro.player

import android.content.Context

fun epgStatusMessage(ctx: Context): String {
    val summary = M3uStorage(ctx).use { it.summary() }
    return when {
        // The first non-blank source wins: settings URL, then M3U header, then XC portal guide,
        // then same-origin inference.
        OrbitaSecrets.getEpgUrl(ctx).isNotBlank() -> "Fonte de EPG definida nas configurações."
        summary.epgUrl.isNotBlank() -> "EPG encontrado no cabeçalho M3U."
        XcVault.epg(ctx).isNotBlank() -> "Guia XMLTV encontrado no portal XC (disponibilidade depende do serviço)."
        EpgSourceResolver.inferSameOrigin(summary.source).isNotBlank() -> "Guia XMLTV detectado na origem (disponibilidade depende do serviço)."
        else -> "Nenhum XMLTV informado pela lista."
    }
}
