/*
 * Keeps a private SharedPreferences flag that marks this installation as linked by the panel.
 * restoreLinkedInstallation runs on the IO dispatcher and returns true at once when the flag is
 * set. Otherwise it posts the device identifiers to the link-status endpoint, and it sets the flag
 * only when the response is 200 with playlist_state "linked". Nothing here ever clears the flag.
 */
package br.com.pelratro.player

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object OrbitaAccessGate {
    private const val FILE = "orbita_access_v165"
    private const val KEY = "linked_by_panel"

    fun hasPanelLink(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean(KEY, false)

    suspend fun restoreLinkedInstallation(context: Context): Boolean = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        if (hasPanelLink(appContext)) return@withContext true
        // Any exception, whether from reading the identifiers or from the transport, yields false
        // and leaves the flag unset.
        runCatching {
            val payload = JSONObject()
                .put("device_id", DeviceIdentity.getOrCreate(appContext))
                .put("virtual_mac", DeviceIdentity.virtualMac(appContext))
                .put("provision_token", DeviceIdentity.provisionToken(appContext))
            val response = OrbitaPanelTransport.post("device/link-status", payload)
            val linkedOnServer = response.status == 200 &&
                response.json?.optString("playlist_state") == "linked"
            if (linkedOnServer) markPanelLink(appContext)
            linkedOnServer
        }.getOrDefault(false)
    }

    fun markPanelLink(context: Context) {
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, true).apply()
    }
}
