/*
 * Keeps TMDB lookups in a small SQLite table and poster images as files in app storage, so titles
 * can show metadata offline. get and put turn a playlist entry plus media kind into the same row
 * key through key, store details as a JSON string, and store a null payload to remember a failed
 * lookup. cover, coverOrUrl and prefetchCover share one directory and one hashed file name per
 * URL. Writes prune the table and downloads prune the covers.
 */
package br.com.pelratro.player

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object TmdbOfflineCache {
  const val SUCCESS_TTL = 90L * 24L * 60L * 60L * 1_000L
  const val NEGATIVE_TTL = 24L * 60L * 60L * 1_000L
  /**
   * Shared by every put in the process; starting at 0 means the first put after launch always
   * prunes.
   */
  @Volatile private var lastTrim = 0L

  data class Snapshot(val details: TmdbDetails?, val fetchedAt: Long) {
    // A missing result (details == null) expires sooner than a successful lookup
    val fresh: Boolean get() = System.currentTimeMillis() - fetchedAt < if (details == null) NEGATIVE_TTL else SUCCESS_TTL
  }

  /**
   * Entries whose names carry a subtitle marker get an extra suffix, so a subtitled listing and a
   * plain listing with the same cleaned title keep separate rows.
   */
  fun key(entry: M3uEntry, kind: MediaKind): String = "${kind.name}:${TmdbClient.cleanTitle(entry.name).lowercase()}${if (TmdbTitleRules.hasLegendMarker(entry.name)) ":legendfix105" else ""}"

  /**
   * Any failure while opening, querying or parsing JSON yields null, the same as a miss.
   */
  fun get(context: Context, entry: M3uEntry, kind: MediaKind): Snapshot? = runCatching {
    Db(context).use { db ->
      db.readableDatabase.rawQuery("SELECT payload, fetched_at FROM cached WHERE key=?", arrayOf(key(entry, kind))).use { cursor ->
        if (!cursor.moveToFirst()) return null
        // A NULL payload is a stored negative result and becomes a Snapshot with null details.
        val payload = if (cursor.isNull(0)) null else cursor.getString(0)
        val details = payload?.let { json ->
          JSONObject(json).let {
            TmdbDetails(it.optString("title"), it.optString("overview"), it.optString("poster"), it.optString("backdrop"), it.optString("year"), it.optDouble("score"), it.optInt("id"), kind, it.optString("cast"))
          }
        }
        // A row 120 days old still returns a Snapshot with fresh false, while one 200 days old
        // returns null.
        val at = cursor.getLong(1)
        // Rows older than 180 days are ignored entirely
        if (System.currentTimeMillis() - at > 180L * 24L * 60L * 60L * 1_000L) null else Snapshot(details, at)
      }
    }
  }.getOrNull()

  /**
   * Passing null details records that the lookup found nothing; a row with the same key is
   * replaced.
   */
  fun put(context: Context, entry: M3uEntry, kind: MediaKind, details: TmdbDetails?) {
    runCatching {
      val payload = details?.let { JSONObject().put("title", it.title).put("overview", it.overview).put("poster", it.poster).put("backdrop", it.backdrop).put("year", it.year).put("score", it.score).put("id", it.id).put("cast", it.cast).toString() }
      Db(context).use { db ->
        db.writableDatabase.insertWithOnConflict("cached", null, ContentValues().apply { put("key", key(entry, kind)); put("payload", payload); put("fetched_at", System.currentTimeMillis()) }, SQLiteDatabase.CONFLICT_REPLACE)
        val now = System.currentTimeMillis()
        // Prune expired rows and cap the table size at most every five minutes
        if (now - lastTrim > 5 * 60_000L) {
          lastTrim = now
          db.writableDatabase.apply {
            delete("cached", "fetched_at < ?", arrayOf((now - SUCCESS_TTL).toString()))
            // In SQLite LIMIT -1 means no limit, so every row beyond the newest 20000 by
            // fetched_at is deleted.
            execSQL("DELETE FROM cached WHERE key IN (SELECT key FROM cached ORDER BY fetched_at DESC LIMIT -1 OFFSET 20000)")
          }
        }
      }
    }.onFailure { Log.w("OrbitaTmdb", "Falha ao salvar metadados (${it.javaClass.simpleName})") }
  }

  private fun coverDir(context: Context): File = File(context.filesDir, "tmdb_poster_cache").apply { mkdirs() }
  /**
   * Keeps the first 16 bytes of the SHA-256 of the URL, giving 32 hex characters plus ".jpg".
   */
  private fun coverName(url: String): String = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).take(16).joinToString("") { "%02x".format(it) } + ".jpg"
  fun cover(context: Context, url: String): File? {
    if (!url.startsWith("https://image.tmdb.org/t/p/")) return null
    val file = File(coverDir(context), coverName(url))
    // An empty file counts as absent, so a zero-length leftover never shadows a download.
    if (!file.isFile || file.length() == 0L) return null
    // Expired covers are removed so they get downloaded again
    if (System.currentTimeMillis() - file.lastModified() > SUCCESS_TTL) { file.delete(); return null }
    return file
  }
  /**
   * Callers get the local File when a valid copy exists, otherwise the original URL string.
   */
  fun coverOrUrl(context: Context, url: String): Any = cover(context, url) ?: url
  @Throws(IOException::class)
  fun prefetchCover(context: Context, url: String) {
    if (!url.startsWith("https://image.tmdb.org/t/p/") || cover(context, url) != null) return
    // The temp file lives in the cover directory, so renaming it onto the target normally stays on
    // one filesystem.
    val dir = coverDir(context); val target = File(dir, coverName(url)); val temp = File.createTempFile("poster-", ".part", dir)
    val connection = (URL(url).openConnection() as HttpURLConnection)
    try {
      // With redirects off, a 3xx response fails the status check below and leaves no file.
      connection.instanceFollowRedirects = false; connection.connectTimeout = 8_000; connection.readTimeout = 14_000
      // A missing Content-Length reads as -1 and passes; the loop below then enforces the same
      // 2,000,000-byte cap.
      if (connection.responseCode !in 200..299 || connection.contentLengthLong > 2_000_000L) return
      var total = 0L
      connection.inputStream.use { input -> temp.outputStream().use { output ->
        val buffer = ByteArray(8 * 1024)
        // Oversized downloads are discarded without replacing the cached cover
        while (true) { val read = input.read(buffer); if (read < 0) break; total += read; if (total > 2_000_000L) return; output.write(buffer, 0, read) }
      } }
      // If rename fails the bytes are copied instead; a zero-byte body never becomes a cover.
      if (total > 0 && !temp.renameTo(target)) { temp.copyTo(target, overwrite = true); temp.delete() }
      trimCovers(context)
    } finally { connection.disconnect(); if (temp.exists()) temp.delete() }
  }
  // Keeps the newest covers within the device's storage budget
  private fun trimCovers(context: Context) {
    val files = coverDir(context).listFiles() ?: return
    var used = 0L
    // Newest first: once the running total exceeds the budget a file is deleted and its size taken
    // back out, so a smaller older file can still fit, e.g. budget 10 with sizes 6, 5, 3 keeps 6
    // and 3.
    for (file in files.filter { it.isFile && it.extension == "jpg" }.sortedByDescending { it.lastModified() }) {
      used += file.length()
      if (used > OrbitaResourceRules.coverBudget(TvDeviceSupport.isLowRamDevice(context))) { used -= file.length(); file.delete() }
    }
  }

  /**
   * Each get and put opens a fresh helper on the application context and closes it after one use.
   */
  private class Db(context: Context) : SQLiteOpenHelper(context.applicationContext, "orbita_tmdb_cache_v073.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE cached(key TEXT PRIMARY KEY, payload TEXT, fetched_at INTEGER NOT NULL)")
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
  }
}
