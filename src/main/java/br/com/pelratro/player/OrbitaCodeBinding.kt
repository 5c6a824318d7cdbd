/*
 * Announces the device to the panel, then binds the imported list's code and credentials to it. If
 * either call does not return 200, it throws OrbitaCodeResolveException with a user-facing reason.
 * On certain 409 conflicts it tries a verified rebind and announces once more. The panel link is
 * marked only when both calls succeed.
 */
package br.com.pelratro.player

import android.content.Context
import org.json.JSONObject

/**
 * Registra o aparelho no painel e vincula a ele o código, o usuário e a senha
 * da lista importada. Falhas são informadas por [OrbitaCodeResolveException].
 */
object OrbitaCodeBinding {
    private data class Reply(val status: Int, val error: String)

    fun bindAfterImport(context: Context, code: String, user: String, password: String) {
        val app = context.applicationContext
        /**
         * Keeps only the HTTP status and the error key, which are all the checks below read.
         */
        fun post(route: String, body: JSONObject): Reply {
            val post = OrbitaPanelTransport.post(route, body)
            return Reply(post.status, post.error)
        }
        /**
         * The identity fields shared by the announce and bind requests.
         */
        fun requestBody() = JSONObject()
            .put("device_id", DeviceIdentity.getOrCreate(app))
            .put("virtual_mac", DeviceIdentity.virtualMac(app))
            .put("provision_token", DeviceIdentity.provisionToken(app))
        val announceBody = requestBody()
        var announce = post("device/announce-mobile", announceBody)
        /**
         * The announce is repeated at most once, with the same body. This happens only for a 409
         * with one of the two recovery errors, and only when the verified rebind returns true.
         */
        if (announce.status == 409 && announce.error in setOf("device_requires_recovery", "device_already_registered") && OrbitaVerifiedRebind.afterSuccessfulImport(app, code, user, password)) announce = post("device/announce-mobile", announceBody)
        if (announce.status != 200) {
            throw OrbitaCodeResolveException(when (announce.error) {
                "device_already_registered" -> "MAC reconhecido, mas o painel não autorizou a recuperação com estas credenciais. Confira o código original e os dados da lista ou solicite recuperação segura ao administrador."
                "device_requires_recovery" -> "MAC reconhecido, mas o painel não autorizou a recuperação com estas credenciais. Confira o código original e os dados da lista ou solicite recuperação segura ao administrador."
                "too_many_attempts" -> "Muitas tentativas de conexão. Tente novamente mais tarde."
                else -> "Não foi possível registrar o aparelho no painel (HTTP ${announce.status})."
            })
        }

        /**
         * The announce body is copied through its JSON text, so the added fields never change
         * announceBody. The code is trimmed and uppercased (" ab12 " becomes "AB12"), the username
         * is trimmed, and the password is sent as given.
         */
        val bindBody = JSONObject(announceBody.toString())
            .put("code", code.trim().uppercase())
            .put("username", user.trim())
            .put("password", password)
        val bind = post("device/code-bind", bindBody)
        if (bind.status != 200) {
            throw OrbitaCodeResolveException(when (bind.error) {
                "code_not_found" -> "O código foi desativado ou removido no painel."
                "too_many_attempts" -> "Muitas tentativas. Tente novamente mais tarde."
                "device_not_authorized" -> "O aparelho não confirmou o vínculo seguro com o painel."
                "assignment_conflict" -> "Este MAC já pertence a outro código ou lista. Confira o cadastro no painel."
                else -> "Lista importada, mas não foi possível vinculá-la ao painel (HTTP ${bind.status})."
            })
        }
        /**
         * Reached only after both the announce and the bind returned 200.
         */
        OrbitaAccessGate.markPanelLink(app)
    }
}
