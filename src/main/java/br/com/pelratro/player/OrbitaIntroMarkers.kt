/*
 * Keeps intro start and end positions for each URL in private SharedPreferences as a "start:end"
 * string. save writes only ranges that OrbitaResourceRules.validIntro accepts and returns null
 * otherwise, while read returns null for missing or malformed entries.
 */
package br.com.pelratro.player

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest

object OrbitaIntroMarkers {
    data class Marker(val start: Long, val end: Long)

    private fun prefs(context: Context) =
        context.getSharedPreferences("orbita_intro_markers_v1", Context.MODE_PRIVATE)

    // Preference key: hex SHA-256 of the active profile id and the URL, so markers are per profile.
    private fun key(context: Context, url: String): String {
        val material = "${Profiles.activeId(context)}|$url"
        /**
         * Each byte is masked to 0..255 and printed as two lowercase hex digits, giving a
         * 64-character key.
         */
        return MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun read(context: Context, url: String): Marker? {
        val raw = prefs(context).getString(key(context, url), null) ?: return null
        // "1000:5000" yields Marker(1000, 5000); parts after the second are ignored, and a
        // non-numeric part yields null.
        val parts = raw.split(':')
        val start = parts.getOrNull(0)?.toLongOrNull() ?: return null
        val end = parts.getOrNull(1)?.toLongOrNull() ?: return null
        return Marker(start, end)
    }

    fun save(context: Context, url: String, start: Long, end: Long, duration: Long): Marker? {
        if (!OrbitaResourceRules.validIntro(start, end, duration)) return null
        // apply() writes asynchronously, so the returned Marker can precede the disk write.
        prefs(context).edit().putString(key(context, url), "$start:$end").apply()
        return Marker(start, end)
    }

    fun clear(context: Context, url: String) {
        prefs(context).edit().remove(key(context, url)).apply()
    }
}
