/*
 * Sends a rebind request to the panel, built from the device identifiers plus the entered code and
 * credentials, and reports true only for an HTTP 200 reply.
 */
package br.com.pelratro.player

import android.content.Context

import org.json.JSONObject

internal object OrbitaVerifiedRebind {
    fun afterSuccessfulImport(context: Context, code: String, user: String, password: String): Boolean {
        val app = context.applicationContext
        return try {
            // The code is trimmed and upper-cased and the username is trimmed, but the password is
            // sent exactly as typed.
            val body = JSONObject()
                .put("device_id", DeviceIdentity.getOrCreate(app))
                .put("virtual_mac", DeviceIdentity.virtualMac(app))
                .put("provision_token", DeviceIdentity.provisionToken(app))
                .put("code", code.trim().uppercase())
                .put("username", user.trim())
                .put("password", password)
            OrbitaPanelTransport.post("device/rebind-code", body).status == 200
        } catch (e: Exception) {
            false
        }
    }
}
