package br.com.pelratro.player

import android.content.Context
import org.json.JSONObject

/**
 * The optional management link: the panel's normalized HTTPS base and this device's token,
 * sealed together with OrbitaCatalogSecrets' keystore key in private preferences.
 */
object OrbitaManagementStore {
    private const val PREFS = "orbita_management_v1"
    private const val KEY = "binding"

    data class Binding(val baseUrl: String, val token: String)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isLinked(context: Context): Boolean = read(context) != null

    fun save(context: Context, baseUrl: String, token: String) {
        val json = JSONObject().put("base_url", baseUrl).put("token", token)
        prefs(context).edit().putString(KEY, OrbitaCatalogSecrets.seal(json.toString())).apply()
    }

    /** Null when nothing is stored or the stored link no longer opens. */
    fun read(context: Context): Binding? = runCatching {
        val json = JSONObject(OrbitaCatalogSecrets.open(prefs(context).getString(KEY, null) ?: return null))
        Binding(json.getString("base_url"), json.getString("token"))
    }.getOrNull()

    /** Forgets the link on this device only; the panel is not told. */
    fun clearLocal(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }
}
