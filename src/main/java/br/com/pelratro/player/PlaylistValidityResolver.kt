package br.com.pelratro.player

import android.content.Context
import android.net.Uri

/** Validade da lista ativa, para exibição. Faz rede: chame fora da thread principal. */
object PlaylistValidityResolver {
    fun lookup(context: Context, source: String): String = try {
        val portal = if (source == "xc://local") {
            XcVault.read(context) ?: throw XcAccessException("Credenciais salvas indisponíveis. Importe a lista XC novamente.")
        } else {
            val uri = Uri.parse(source)
            val username = uri.getQueryParameter("username")
            val password = uri.getQueryParameter("password")
            // Only an Xtream get.php link carries an account whose validity can be asked.
            if (uri.scheme in listOf("http", "https") && uri.path.orEmpty().endsWith("/get.php", true) && username != null && password != null) {
                XcPortal(uri.buildUpon().encodedPath(uri.path.orEmpty().substringBeforeLast('/')).clearQuery().fragment(null).build().toString(), username, password)
            } else null
        }
        if (portal == null) "Validade não informada pela origem M3U." else {
            val account = XcClient.accountSummary(portal)
            "${account.status} · vence em ${account.expiry}"
        }
    } catch (error: Exception) {
        SafeDiagnostics.message(error, "Validade indisponível")
    }
}
