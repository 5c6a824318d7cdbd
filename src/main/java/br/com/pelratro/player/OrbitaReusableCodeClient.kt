/*
 * Exchanges a user-entered panel code for a playlist source. It checks the inputs, posts the code
 * with the device identifiers to the panel's code/resolve endpoint, and turns the reply into an
 * "xc" server or an "m3u" playlist address. Every failure surfaces as an exception carrying a
 * user-facing message.
 */
package br.com.pelratro.player

import android.content.Context
import org.json.JSONObject

object OrbitaReusableCodeClient {
    const val DEFAULT_PANEL = "https://panel.example"

    data class Source(val type: String, val address: String)

    fun resolve(context: Context, method: String, user: String, password: String, inputCode: String = ""): Source {
        /**
         * Only the "code" method is accepted; any other method is rejected before any network
         * call.
         */
        val code = when (method) {
            "code" -> {
                if (user.isBlank() || password.isBlank() || user.length > 200 || password.length > 200) throw IllegalArgumentException("Informe usuário e senha da lista.")
                OrbitaReusableCodeRules.normalizeCode(inputCode) ?: throw OrbitaCodeResolveException("Código inválido.")
            }
            else -> throw IllegalArgumentException("O celular acessa apenas com código do painel.")
        }
        val app = context.applicationContext
        /**
         * The list user and password are not sent; they are only checked here and, for m3u, filled
         * into the returned address.
         */
        val payload = JSONObject().put("code", code)
            .put("virtual_mac", DeviceIdentity.virtualMac(app))
            .put("device_id", DeviceIdentity.getOrCreate(app))
        val response = try {
            OrbitaPanelTransport.post("code/resolve", payload)
        } catch (e: Exception) {
            // Any transport error is reported with one generic message, and the cause is
            // discarded.
            throw OrbitaCodeResolveException("Não foi possível consultar o painel por HTTPS.")
        }
        if (response.status != 200) {
            // Known panel error names map to specific messages; otherwise 404 or 405 is read as a
            // missing API route and any other status as a refused code.
            val msg = when (response.error) {
                "code_not_found" -> "Código não encontrado ou desativado no painel."
                "too_many_attempts" -> "Muitas tentativas. Aguarde alguns minutos."
                "device_identifier_mismatch" -> "Identidade do aparelho não conferiu."
                "invalid_source" -> "A lista cadastrada para este código tem endereço inválido. Corrija no painel."
                else -> if (response.status == 404 || response.status == 405) {
                    "A API do painel está indisponível (HTTP ${response.status}). Verifique a instalação do painel v1.6.5 e o roteamento da API."
                } else "Painel recusou o código (HTTP ${response.status}). Confira o cadastro e a versão do painel."
            }
            throw OrbitaCodeResolveException(msg)
        }
        val j = response.json ?: throw OrbitaCodeResolveException("O painel retornou uma resposta diferente de JSON.")
        /**
         * The OrbitaCodeResolveException catch comes first so its message survives; a missing key
         * (getString throws) or any other exception from the rules becomes the configuration
         * message.
         */
        return try {
            // For m3u the user name is trimmed but the password is passed exactly as entered.
            when (j.optString("type")) {
            "xc" -> Source("xc", OrbitaReusableCodeRules.xcServer(j.getString("server_url")))
            "m3u" -> Source("m3u", OrbitaReusableCodeRules.m3uUrl(j.getString("playlist_template"), user.trim(), password))
            else -> throw OrbitaCodeResolveException("Tipo de fonte não reconhecido pelo painel.")
            }
        } catch (e: OrbitaCodeResolveException) { throw e } catch (e: Exception) { throw OrbitaCodeResolveException("A fonte do código está configurada incorretamente no painel.") }
    }
}
