package br.com.pelratro.player

import android.content.Context

/**
 * Ajustes do usuário que guardam segredos: a credencial TMDB e o endereço XMLTV (que pode levar
 * usuário e senha), this one sealed with OrbitaCatalogSecrets' keystore key in private
 * preferences.
 */
object OrbitaSecrets {
    private const val PREFS = "orbita_secrets_v1"

    private fun read(context: Context, key: String): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
            ?.let { runCatching { OrbitaCatalogSecrets.open(it) }.getOrNull() }

    private fun write(context: Context, key: String, value: String) {
        val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (value.isBlank()) edit.remove(key) else edit.putString(key, OrbitaCatalogSecrets.seal(value.trim()))
        edit.apply()
    }

    /**
     * The TMDB code reads "" as offline-cache-only metadata, a v4 token ("eyJ…") or v3 key as a
     * direct credential, and OrbitaTmdbProxy.MODE as lookups through the Órbita proxy. No screen
     * lets the user enter a key, so the credential is the proxy.
     */
    @Suppress("UNUSED_PARAMETER")
    fun readTmdb(context: Context): String = OrbitaTmdbProxy.MODE

    /** The user's XMLTV address, or "": it wins over the playlist header and the XC guide. */
    fun getEpgUrl(context: Context): String = read(context, "epg_url").orEmpty()

    fun setEpgUrl(context: Context, url: String) = write(context, "epg_url", url)
}
