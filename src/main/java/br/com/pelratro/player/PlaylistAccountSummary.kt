/*
 * Reads saved XC credentials and fetches the account summary; missing credentials throw
 * XcAccessException.
 */
package br.com.pelratro.player

import android.content.Context

fun loadAccountSummary(ctx: Context): XcAccountSummary {
    val portal = XcVault.read(ctx)
        ?: throw XcAccessException("Credenciais salvas indisponíveis. Importe a lista XC novamente.")
    return XcClient.accountSummary(portal)
}
