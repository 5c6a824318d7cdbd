package br.com.pelratro.player

import java.net.URLEncoder

/**
 * Conta Xtream Codes: endereço base do portal, usuário e senha (sem codificação).
 * As URLs levam as credenciais; nunca devem ir para logs ou mensagens.
 */
data class XcPortal(val address: String, val username: String, val password: String) {
    private fun credentials(): String =
        "username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"

    fun apiUrl(): String = "${portalRoot(address)}/player_api.php?${credentials()}"

    // XcPlaylistFallback depends on the trailing "&output=ts".
    fun playlistUrl(): String = "${portalRoot(address)}/get.php?${credentials()}&type=m3u_plus&output=ts"

    internal fun guideUrl(): String = "${portalRoot(address)}/xmltv.php?${credentials()}"

    companion object {
        /** scheme://host[:port][/caminho], sem a barra final nem o script do portal. */
        fun portalRoot(address: String): String {
            var root = address.trim().trimEnd('/')
            for (script in listOf("/player_api.php", "/get.php", "/xmltv.php")) {
                if (root.endsWith(script, ignoreCase = true)) root = root.dropLast(script.length).trimEnd('/')
            }
            return root
        }
    }
}
