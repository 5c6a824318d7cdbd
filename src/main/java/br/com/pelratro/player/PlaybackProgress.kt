/*
 * Keeps resume bookmarks for on-demand video in a private SharedPreferences file, keyed by a
 * SHA-256 hex of the URL that is prefixed by the active profile id. save and savePosition skip
 * short or barely started items and drop the bookmark once playback is near the end, and read
 * applies the same bounds before returning one. The export and merge functions move the active
 * profile's bookmarks as hash-to-bookmark maps for backup. deleteProfile and clearActiveProfile
 * remove a profile's keys by prefix, or by bare-hash pattern for the default profile.
 */
package br.com.pelratro.player

import android.content.Context
import android.content.SharedPreferences
import androidx.media3.common.C
import androidx.media3.common.Player
import java.security.MessageDigest

object PlaybackProgress {
    private const val PREFS = "orbita_playback_progress_v1"
    private const val MIN_RESUME_MS = 5_000L
    private const val FINISH_MARGIN_MS = 15_000L

    // Preference key base: SHA-256 of the URL, prefixed by the profile id unless it is the default one.
    private fun key(context: Context, url: String): String {
        // The default profile gets no prefix, so its keys can only be told apart from other
        // profiles' keys by the 64-hex-digit pattern.
        val scope = Profiles.activeId(context)
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return if (scope == "default") hash else "${scope}_$hash"
    }

    fun read(context: Context, url: String): PlaybackBookmark? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val scoped = key(context, url)
        val position = prefs.getLong("${scoped}_pos", 0L)
        val duration = prefs.getLong("${scoped}_duration", 0L)
        // For example, position 50_000 and duration 600_000 give a bookmark, because 50_000 <
        // 585_000; a stored duration of 30_000 gives null.
        return if (position >= MIN_RESUME_MS && duration >= 60_000L &&
            position < duration - FINISH_MARGIN_MS
        ) {
            PlaybackBookmark(position, duration)
        } else {
            null
        }
    }

    fun clear(context: Context, url: String) {
        val scoped = key(context, url)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("${scoped}_pos")
            .remove("${scoped}_duration")
            .apply()
    }

    fun save(context: Context, url: String, player: Player, vod: Boolean) {
        // Non-VOD playback returns without touching storage, while ended VOD playback erases its
        // bookmark.
        if (!vod || player.playbackState == Player.STATE_ENDED) {
            if (vod && player.playbackState == Player.STATE_ENDED) clear(context, url)
            return
        }
        val duration = player.duration
        val position = player.currentPosition
        // C.TIME_UNSET marks a duration the player does not know yet.
        if (duration == C.TIME_UNSET || duration < 60_000L || position < MIN_RESUME_MS) return
        // Near the end (last 15 s or 95 %) counts as finished.
        val finished = position >= duration - FINISH_MARGIN_MS ||
            100L * position >= 95L * duration
        // For a 120_000 ms item the 15 s margin triggers first, at 105_000 rather than 114_000;
        // for 3_600_000 the 95 % rule triggers first, at 3_420_000. Integer multiplication avoids
        // floating point.
        if (finished) {
            clear(context, url)
            return
        }
        val scoped = key(context, url)
        // A failure in recordWatched is swallowed, so the bookmark is still written; use closes
        // the storage.
        runCatching { M3uStorage(context).use { it.recordWatched(url) } }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("${scoped}_pos", position)
            .putLong("${scoped}_duration", duration)
            .apply()
    }

    /**
     * Applies the same bounds as save, but to values passed in directly, with no VOD or
     * ended-state check.
     */
    fun savePosition(context: Context, url: String, positionMs: Long, durationMs: Long) {
        if (durationMs < 60_000L || positionMs < MIN_RESUME_MS) return
        if (positionMs >= durationMs - FINISH_MARGIN_MS ||
            100L * positionMs >= 95L * durationMs
        ) {
            clear(context, url)
            return
        }
        val scoped = key(context, url)
        runCatching { M3uStorage(context).use { it.recordWatched(url) } }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("${scoped}_pos", positionMs)
            .putLong("${scoped}_duration", durationMs)
            .apply()
    }


    fun deleteProfile(context: Context, id: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().apply {
            // The default profile stores bare hashes, as in clearActiveProfile.
            prefs.all.keys.filter {
                // A non-default id removes every key that starts with "id_".
                if (id == "default") it.matches(Regex("[0-9a-f]{64}_(pos|duration)")) else it.startsWith("${id}_")
            }.forEach { remove(it) }
            apply()
        }
    }

    fun clearActiveProfile(context: Context) {
        val profile = Profiles.activeId(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prefix = if (profile == "default") "" else "${profile}_"
        prefs.edit().apply {
            prefs.all.keys.filter {
                if (profile == "default") it.matches(Regex("[0-9a-f]{64}_(pos|duration)"))
                else it.startsWith(prefix)
            }.forEach { remove(it) }
            apply()
        }
    }

    fun exportActiveHashes(context: Context): Map<String, PlaybackBookmark> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val profile = Profiles.activeId(context)
        val prefix = if (profile == "default") "" else "${profile}_"
        return prefs.all.keys
            .filter { it.startsWith(prefix) && it.endsWith("_pos") }
            .mapNotNull { positionKey ->
                val hash = positionKey.removePrefix(prefix).removeSuffix("_pos")
                // With the default profile the prefix is empty, so other profiles' "id_hash_pos"
                // keys fail this check and are left out.
                if (!hash.matches(Regex("[0-9a-f]{64}"))) return@mapNotNull null
                val position = prefs.getLong(positionKey, 0L)
                val duration = prefs.getLong("$prefix${hash}_duration", 0L)
                if (position >= MIN_RESUME_MS && position < duration - FINISH_MARGIN_MS &&
                    duration >= 60_000L
                ) {
                    hash to PlaybackBookmark(position, duration)
                } else null
            }
            .also { entries ->
                if (entries.size > 2500) {
                    error("Limite de 2.500 posições para backup atingido.")
                }
            }
            .toMap()
    }

    fun mergeActiveHashes(
        context: Context,
        remote: Map<String, PlaybackBookmark>
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val profile = Profiles.activeId(context)
        val prefix = if (profile == "default") "" else "${profile}_"
        prefs.edit().apply {
            // Only the first 2500 entries are considered. Invalid entries are skipped, and a
            // bookmark is written only when the remote position is later than the local one, with
            // a missing local key read as 0.
            remote.entries.take(2500).forEach { (hash, bookmark) ->
                if (!hash.matches(Regex("[0-9a-f]{64}")) ||
                    bookmark.durationMs < 60_000L ||
                    bookmark.positionMs < MIN_RESUME_MS ||
                    bookmark.positionMs >= bookmark.durationMs - FINISH_MARGIN_MS
                ) {
                    return@forEach
                }
                val current = prefs.getLong("$prefix${hash}_pos", 0L)
                if (bookmark.positionMs > current) {
                    putLong("$prefix${hash}_pos", bookmark.positionMs)
                    putLong("$prefix${hash}_duration", bookmark.durationMs)
                }
            }
            apply()
        }
    }

    /**
     * 3_725_000 ms gives 3725 s and "01:02:05"; 125_000 ms gives "02:05".
     */
    fun label(ms: Long): String {
        val seconds = ms / 1000
        val hours = seconds / 3600
        val minutes = seconds / 60 % 60
        val remaining = seconds % 60
        return if (hours > 0) "%02d:%02d:%02d".format(hours, minutes, remaining)
        else "%02d:%02d".format(seconds / 60, remaining)
    }
}
