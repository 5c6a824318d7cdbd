package br.com.pelratro.player

import android.content.Context

/**
 * The pairing key of ÓRBITA Sync (43 URL-safe characters, 32 bytes), sealed with
 * OrbitaCatalogSecrets' keystore key in private preferences: whoever holds it reads the backup.
 */
object OrbitaSyncKey {
    private const val PREFS = "orbita_sync_key_v1"
    private const val KEY = "token"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Null when no key is stored or the stored one no longer opens. */
    fun read(context: Context): String? =
        prefs(context).getString(KEY, null)?.let { runCatching { OrbitaCatalogSecrets.open(it) }.getOrNull() }

    /** A key that is not 43 URL-safe characters throws "Chave de pareamento inválida." and nothing is stored. */
    fun save(context: Context, token: String) {
        OrbitaSyncWire.secretBytes(token)
        prefs(context).edit().putString(KEY, OrbitaCatalogSecrets.seal(token)).apply()
    }

    fun create(context: Context): String = OrbitaSyncWire.token().also { save(context, it) }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }
}
