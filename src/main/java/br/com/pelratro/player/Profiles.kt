/*
 * Keeps up to eight local profiles as a JSON array in one private SharedPreferences file, along
 * with the active profile id and per-profile PIN, failure-count and block keys built from the
 * profile id. Every read goes through all, which returns a single default profile when nothing is
 * stored, parsing fails or no entry is usable, so callers never get an empty list. Mutators load
 * that list, change it and rewrite the whole array through save. Selecting a profile, or changing
 * the active profile's audience, calls ParentalControl.lock. Deleting a profile also clears its
 * M3U data, playback progress and PIN keys.
 */
package br.com.pelratro.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** Perfis locais, com URL M3U e visualização independentes. */
object Profiles {
    private const val PREF = "orbita_profiles_v1"
    private const val KEY = "profiles"
    private const val ACTIVE = "active"
    private const val DEFAULT_ID = "default"

    private fun prefs(c: Context): SharedPreferences = c.applicationContext
        .getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun all(c: Context): List<OrbitaProfile> {
        val raw = prefs(c).getString(KEY, null)
            ?: return listOf(OrbitaProfile(DEFAULT_ID, "Perfil 1"))
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id")
                val name = o.optString("name")
                if (id.isBlank() || name.isBlank()) null
                else OrbitaProfile(id, name, ProfileAudience.read(o.optString("audience", "ADULTO")))
            }.ifEmpty { listOf(OrbitaProfile(DEFAULT_ID, "Perfil 1")) }
        }.getOrDefault(listOf(OrbitaProfile(DEFAULT_ID, "Perfil 1")))
    }

    fun activeId(c: Context): String {
        val id = prefs(c).getString(ACTIVE, DEFAULT_ID).orEmpty()
        // If the stored id no longer matches any profile, the first profile's id is returned, so
        // the result always comes from the current list.
        return all(c).firstOrNull { it.id == id }?.id ?: all(c).first().id
    }

    fun active(c: Context): OrbitaProfile =
        all(c).first { it.id == activeId(c) }

    fun select(c: Context, id: String) {
        val profile = all(c).firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Perfil não encontrado")
        ParentalControl.lock()
        prefs(c).edit().putString(ACTIVE, profile.id).apply()
    }

    private fun save(c: Context, items: List<OrbitaProfile>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject().put("id", it.id).put("name", it.name).put("audience", it.audience.name))
        }
        // The whole array is overwritten. apply updates the in-memory preferences at once, so a
        // following all call already sees the new list.
        prefs(c).edit().putString(KEY, arr.toString()).apply()
    }

    fun add(c: Context, name: String, audience: ProfileAudience = ProfileAudience.ADULTO): OrbitaProfile {
        val clean = name.trim().take(30)
        require(clean.isNotBlank()) { "Informe um nome" }
        val current = all(c)
        // With eight profiles stored, size is 8 and a ninth add fails. When nothing is stored yet,
        // the default profile is saved together with the new one.
        require(current.size < 8) { "O limite é de 8 perfis" }
        val profile = OrbitaProfile(UUID.randomUUID().toString(), clean, audience)
        save(c, current + profile)
        return profile
    }

    fun rename(c: Context, id: String, name: String) {
        val clean = name.trim().take(30)
        require(clean.isNotBlank()) { "Informe um nome" }
        // An unknown id leaves the list unchanged, but the list is still rewritten.
        save(c, all(c).map { if (it.id == id) it.copy(name = clean) else it })
    }

    fun setAudience(c: Context, id: String, audience: ProfileAudience) {
        val current = all(c)
        require(current.any { it.id == id }) { "Perfil não encontrado" }
        save(c, current.map { if (it.id == id) it.copy(audience = audience) else it })
        if (activeId(c) == id) ParentalControl.lock()
    }

    fun hasRestrictedProfiles(c: Context): Boolean =
        all(c).any { it.audience != ProfileAudience.ADULTO }

    fun hasPin(c: Context, id: String): Boolean = prefs(c).contains("pin_$id")

    /** Grava somente uma derivação PBKDF2 do PIN; o PIN nunca fica salvo. */
    fun setPin(c: Context, id: String, pin: String) {
        require(all(c).any { it.id == id }) { "Perfil não encontrado" }
        require(Regex("[0-9]{6,8}").matches(pin)) { "O PIN precisa ter 6 a 8 números" }
        // The value is stored as Base64(salt) ":" Base64(hash), using a 16-byte random salt,
        // 120000 iterations and a 256-bit key.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
        val hash = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
        prefs(c).edit()
            .putString("pin_$id", Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(hash, Base64.NO_WRAP))
            .apply()
    }

    /** Anti-brute-force simples: bloqueio de 30 segundos após cinco erros consecutivos. */
    fun verifyPin(c: Context, id: String, pin: String): Boolean {
        val p = prefs(c)
        // A profile with no stored PIN accepts any input.
        val stored = p.getString("pin_$id", null) ?: return true
        val now = System.currentTimeMillis()
        // The block is checked before the format, so during a block even the correct PIN returns
        // false and the attempt is not counted.
        if (now < p.getLong("pin_block_$id", 0L)) return false
        if (!Regex("[0-9]{6,8}").matches(pin)) return false
        return runCatching {
            val parts = stored.split(":")
            // The lambda is inline, so this returns false from verifyPin for a malformed record,
            // without counting a failure.
            if (parts.size != 2) return false
            val salt = Base64.decode(parts[0], Base64.NO_WRAP)
            val expected = Base64.decode(parts[1], Base64.NO_WRAP)
            // The key length comes from the stored hash, so a 32-byte hash gives 256 bits.
            val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, expected.size * 8)
            val actual = try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            } finally {
                spec.clearPassword()
            }
            val ok = MessageDigest.isEqual(expected, actual)
            if (ok) p.edit().remove("pin_fails_$id").remove("pin_block_$id").apply()
            else {
                // Example: with four failures stored, a fifth wrong PIN resets the counter to 0
                // and blocks until now plus 30000 ms. A success clears both keys.
                val fails = p.getInt("pin_fails_$id", 0) + 1
                if (fails >= 5) p.edit().putInt("pin_fails_$id", 0)
                    .putLong("pin_block_$id", now + 30_000L).apply()
                else p.edit().putInt("pin_fails_$id", fails).apply()
            }
            ok
        }.getOrDefault(false)
    }

    fun removePin(c: Context, id: String) {
        prefs(c).edit().remove("pin_$id").remove("pin_fails_$id").remove("pin_block_$id").apply()
    }

    fun delete(c: Context, id: String) {
        val current = all(c)
        require(current.size > 1) { "Mantenha pelo menos um perfil" }
        val remaining = current.filterNot { it.id == id }
        // An id that matches no profile fails here, before anything is saved.
        require(remaining.size != current.size)
        save(c, remaining)
        // After save, activeId already falls back to the first remaining profile, so the raw
        // stored id is the check that detects a deleted active profile.
        if (activeId(c) == id || prefs(c).getString(ACTIVE, null) == id) select(c, remaining.first().id)
        // use closes the storage after its data for the profile is deleted.
        M3uStorage(c).use { it.deleteProfileData(id) }
        PlaybackProgress.deleteProfile(c, id)
        removePin(c, id)
    }
}
