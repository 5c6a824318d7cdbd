/*
 * Stores an imported M3U playlist in a SQLite catalog and answers the app's catalog queries from
 * it: live channels, movies, series shows, seasons and episodes, plus favorites and watch history
 * kept per profile. Rows enter through import, or through initialize from older local storage.
 * Together with onUpgrade, these fill the media table with precomputed normalized search columns
 * and series season and episode columns. Text filters then match with instr on those columns, and
 * most row queries attach a per-profile favorite flag through an EXISTS subquery on favorites. The
 * meta table is a shared key-value store for the label, source, guide URL, cached summary counts
 * and HTTP refresh validators, and every value written to it goes through
 * OrbitaCatalogSecrets.encode. Favorites and history are keyed by profile and URL, not by media
 * id, so they outlive a reimport that deletes and renumbers the media rows.
 */
package br.com.pelratro.player

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import java.io.File
import java.io.Reader
import java.security.MessageDigest
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Database file and schema version 9. A change to the schema needs both a new onCreate definition
 * and a matching oldVersion block in onUpgrade, because only one of the two runs for a given
 * install.
 */
class M3uStorage(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    "orbita_catalog_046.db",
    null,
    9
) {
    /** Fills the normalized search columns for rows stored before those columns existed. */
    private fun reindexSearchColumns(db: SQLiteDatabase) {
        // One compiled UPDATE is reused for every row, and clearBindings before binding keeps
        // values from leaking between rows. Each search column gets CatalogSearchKey.normalize of
        // its source text, the same function insertRow applies on import, so upgraded rows and
        // newly imported rows compare the same way under instr.
        val statement = db.compileStatement(
            "UPDATE media SET name_search=?,group_search=?,series_search=? WHERE id=?"
        )
        db.rawQuery("SELECT id,name,group_title,series_title FROM media", null).use { cursor ->
            while (cursor.moveToNext()) {
                statement.clearBindings()
                statement.bindString(1, CatalogSearchKey.normalize(cursor.getString(1)))
                statement.bindString(2, CatalogSearchKey.normalize(cursor.getString(2)))
                statement.bindString(3, CatalogSearchKey.normalize(cursor.getString(3)))
                statement.bindLong(4, cursor.getLong(0))
                statement.executeUpdateDelete()
            }
        }
    }
    /**
     * Held once and used for preferences, the files directory, profile lookups, parental rules and
     * news notifications across the whole class.
     */
    private val appContext = context.applicationContext

    init {
        // Write-ahead logging lets readers keep querying while an import holds its write
        // transaction, which the non-exclusive transactions below rely on.
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * Builds the version 9 schema in one step. Season and episode numbers use -1 for a missing
     * number. The season and episode queries sort -1 last, and nextEpisode returns null when the
     * current episode has it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE media (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL, " +
                "group_title TEXT NOT NULL, " +
                "url TEXT NOT NULL, " +
                "logo TEXT NOT NULL DEFAULT '', " +
                "tvg_id TEXT NOT NULL DEFAULT '', " +
                "kind TEXT NOT NULL, " +
                "description TEXT NOT NULL DEFAULT '', " +
                "series_title TEXT NOT NULL DEFAULT '', " +
                "season_number INTEGER NOT NULL DEFAULT -1, " +
                "episode_number INTEGER NOT NULL DEFAULT -1, " +
                "name_search TEXT NOT NULL DEFAULT '', " +
                "group_search TEXT NOT NULL DEFAULT '', " +
                "series_search TEXT NOT NULL DEFAULT '')"
        )
        // These six index definitions are repeated word for word in import, which drops and
        // recreates them around its bulk insert, so a change here has to be made there as well.
        db.execSQL("CREATE INDEX media_kind_group ON media(kind, group_title)")
        db.execSQL("CREATE INDEX media_kind_id ON media(kind, id)")
        // Columns follow page's filters on kind and group and its case-insensitive name sort.
        db.execSQL("CREATE INDEX media_name_order ON media(kind,group_title,name COLLATE NOCASE,id)")
        // URL lookups are frequent: favorites, history and the sync methods all join or search
        // media by url rather than id.
        db.execSQL("CREATE INDEX media_url_lookup ON media(url)")
        // Matches the series browsing queries, which filter by kind and show and order by season,
        // episode and id.
        db.execSQL("CREATE INDEX media_series_season ON media(kind,group_title,series_title,season_number,episode_number,id)")
        db.execSQL("CREATE INDEX media_series_global ON media(kind,series_title,season_number,episode_number,id)")

        // The composite key lets one URL be a favorite in several profiles, and INSERT OR IGNORE
        // elsewhere relies on it to skip duplicates.
        db.execSQL("CREATE TABLE favorites (profile_id TEXT NOT NULL, url TEXT NOT NULL, PRIMARY KEY(profile_id,url))")

        // updated_at holds System.currentTimeMillis(); recent orders by it, newest first.
        db.execSQL(
            "CREATE TABLE watch_history(" +
                "profile_id TEXT NOT NULL, " +
                "url TEXT NOT NULL, " +
                "updated_at INTEGER NOT NULL, " +
                "PRIMARY KEY(profile_id,url))"
        )

        // Single-value store keyed by name; putMeta's INSERT OR REPLACE depends on key being the
        // primary key.
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
    }

    /**
     * Every block whose version is above oldVersion runs, in ascending order. Upgrading from
     * version 2, for example, applies the blocks for 3, 4, 5, 6, 7, 8 and 9 in turn on the same
     * database.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Existing rows get the empty default, which matches what onCreate declares.
        if (oldVersion < 2) db.execSQL("ALTER TABLE media ADD COLUMN description TEXT NOT NULL DEFAULT ''")
        // Adds the series columns and then fills them for SERIES rows only from name and group via
        // SeriesHierarchy.extract. Other kinds keep the '' and -1 defaults, just as insertRow
        // leaves them.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE media ADD COLUMN series_title TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE media ADD COLUMN season_number INTEGER NOT NULL DEFAULT -1")
            db.execSQL("ALTER TABLE media ADD COLUMN episode_number INTEGER NOT NULL DEFAULT -1")
            val update = db.compileStatement("UPDATE media SET series_title=?,season_number=?,episode_number=? WHERE id=?")
            db.rawQuery("SELECT id,name,group_title FROM media WHERE kind='SERIES'", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val identity = SeriesHierarchy.extract(cursor.getString(1), cursor.getString(2))
                    update.clearBindings()
                    update.bindString(1, identity.show)
                    update.bindLong(2, identity.season.toLong())
                    update.bindLong(3, identity.episode.toLong())
                    update.bindLong(4, cursor.getLong(0))
                    update.executeUpdateDelete()
                }
            }
            // IF NOT EXISTS keeps this safe on a database whose index already exists.
            db.execSQL("CREATE INDEX IF NOT EXISTS media_series_season ON media(kind,group_title,series_title,season_number,episode_number,id)")
        }
        // Rebuilds favorites with a profile column. Every older favorite is assigned to the
        // 'default' profile, and INSERT OR IGNORE collapses duplicate URLs. Two legacy rows for
        // the same URL, for example, become one row.
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE favorites RENAME TO favorites_legacy")
            db.execSQL("CREATE TABLE favorites(profile_id TEXT NOT NULL,url TEXT NOT NULL,PRIMARY KEY(profile_id,url))")
            db.execSQL("INSERT OR IGNORE INTO favorites(profile_id,url) SELECT 'default',url FROM favorites_legacy")
            db.execSQL("DROP TABLE favorites_legacy")
            // watch_history did not exist before version 4, so it is created plainly here with the
            // same shape onCreate uses.
            db.execSQL("CREATE TABLE watch_history(profile_id TEXT NOT NULL,url TEXT NOT NULL,updated_at INTEGER NOT NULL,PRIMARY KEY(profile_id,url))")
        }
        // Adds the name-order and URL indexes to databases created before version 5.
        if (oldVersion < 5) {
            db.execSQL("CREATE INDEX IF NOT EXISTS media_name_order ON media(kind,group_title,name COLLATE NOCASE,id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS media_url_lookup ON media(url)")
        }
        // Recomputes the series columns of every SERIES row with the current
        // SeriesHierarchy.extract, overwriting values stored by earlier versions.
        if (oldVersion < 6) {
            val update = db.compileStatement("UPDATE media SET series_title=?,season_number=?,episode_number=? WHERE id=?")
            db.rawQuery("SELECT id,name,group_title FROM media WHERE kind='SERIES'", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val identity = SeriesHierarchy.extract(cursor.getString(1), cursor.getString(2))
                    update.clearBindings()
                    update.bindString(1, identity.show)
                    update.bindLong(2, identity.season.toLong())
                    update.bindLong(3, identity.episode.toLong())
                    update.bindLong(4, cursor.getLong(0))
                    update.executeUpdateDelete()
                }
            }
        }
        // Same recomputation, followed by the cross-group series index that onCreate also
        // declares.
        if (oldVersion < 7) {
            val update = db.compileStatement("UPDATE media SET series_title=?,season_number=?,episode_number=? WHERE id=?")
            db.rawQuery("SELECT id,name,group_title FROM media WHERE kind='SERIES'", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val identity = SeriesHierarchy.extract(cursor.getString(1), cursor.getString(2))
                    update.clearBindings()
                    update.bindString(1, identity.show)
                    update.bindLong(2, identity.season.toLong())
                    update.bindLong(3, identity.episode.toLong())
                    update.bindLong(4, cursor.getLong(0))
                    update.executeUpdateDelete()
                }
            }
            db.execSQL("CREATE INDEX IF NOT EXISTS media_series_global ON media(kind,series_title,season_number,episode_number,id)")
        }
        if (oldVersion < 8) {
            // Reindexa as séries com as regras atuais.
            val update = db.compileStatement("UPDATE media SET series_title=?,season_number=?,episode_number=? WHERE id=?")
            db.rawQuery("SELECT id,name,group_title FROM media WHERE kind='SERIES'", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val identity = SeriesHierarchy.extract(cursor.getString(1), cursor.getString(2))
                    update.clearBindings()
                    update.bindString(1, identity.show)
                    update.bindLong(2, identity.season.toLong())
                    update.bindLong(3, identity.episode.toLong())
                    update.bindLong(4, cursor.getLong(0))
                    update.executeUpdateDelete()
                }
            }
        }
        // The three columns must exist before reindexSearchColumns writes them. Rows start with ''
        // and are then filled from name, group_title and series_title.
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE media ADD COLUMN name_search TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE media ADD COLUMN group_search TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE media ADD COLUMN series_search TEXT NOT NULL DEFAULT ''")
            reindexSearchColumns(db)
        }
    }

    /**
     * Opens the writable database, which also triggers onCreate or onUpgrade. It then imports
     * legacy data only when the catalog has no label row.
     */
    fun initialize() {
        val db = writableDatabase
        // Runs before the label check, so stored meta values are rewritten even on a device that
        // already has a catalog.
        migratePrivateMetadata(db)
        // The label row marks an existing catalog. import writes a label, and clear writes an
        // empty one, so after either the legacy sources are not read again.
        val hasCatalog = db.rawQuery("SELECT 1 FROM meta WHERE key='label' LIMIT 1", null)
            .use { it.moveToFirst() }
        if (hasCatalog) return

        // The JSONL file is tried first. When it exists, the preferences playlist is not
        // consulted, whatever the file contains.
        val jsonl = File(appContext.filesDir, "orbita_playlist_v045.jsonl")
        if (jsonl.exists()) {
            // The first line is a JSON header with label and source. A null readLine means an
            // empty file, and the return inside the inline use leaves initialize entirely.
            jsonl.bufferedReader().use { reader ->
                val header = JSONObject(reader.readLine() ?: return)
                val label = header.optString("label", "Minha lista")
                val source = header.optString("source", "arquivo local")
                // All rows, the meta values and the favorites are committed together or not at
                // all.
                db.beginTransaction()
                try {
                    val statement = insertStatement(db)
                    var imported = 0
                    // forEachLine continues after the header line. Blank lines are skipped, while
                    // a line that is not valid JSON makes JSONObject throw, so the transaction
                    // ends without being marked successful and every inserted row is rolled back.
                    statement.use { reader.forEachLine { line ->
                        if (line.isBlank()) return@forEachLine
                        val item = JSONObject(line)
                        val url = item.optString("url")
                        // Entries without a url are skipped and not counted.
                        if (url.isNotBlank()) {
                            insertRow(statement, M3uEntry(
                                item.optString("name"), item.optString("group"), url,
                                item.optString("logo"), item.optString("tvgId"), item.optString("description")
                            ))
                            imported++
                        }
                    } }
                    // With zero imported rows no label is written, so the next initialize looks
                    // for legacy data again.
                    if (imported > 0) {
                        putMeta(db, "label", label)
                        putMeta(db, "source", source)
                        importLegacyFavorites(db)
                    }
                    db.setTransactionSuccessful()
                } finally { db.endTransaction() }
                // The return inside the inline use leaves initialize, skipping the preferences
                // fallback below.
                return
            }
        }

        // Fallback: a single JSON document in shared preferences whose channels array holds the
        // same fields as the file's lines.
        val legacyPrefs = appContext.getSharedPreferences("orbita_m3u_v04", Context.MODE_PRIVATE)
        // Without a stored playlist there is nothing to import, and the catalog stays empty.
        val legacyJson = legacyPrefs.getString("playlist", null) ?: return
        val legacy = JSONObject(legacyJson)
        // A missing channels array becomes an empty one, so the loop does nothing and no label is
        // written.
        val array = legacy.optJSONArray("channels") ?: JSONArray()
        db.beginTransaction()
        try {
            val statement = insertStatement(db)
            // optJSONObject returns null for elements that are not objects, and those are skipped
            // like entries with a blank url.
            statement.use { for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val url = item.optString("url")
                if (url.isBlank()) continue
                insertRow(statement, M3uEntry(
                    item.optString("name"), item.optString("group"), url,
                    item.optString("logo"), item.optString("tvgId"), item.optString("description")
                ))
            } }
            // The decision uses the array length, not how many rows were inserted, so the label is
            // written whenever the array had any element.
            if (array.length() > 0) {
                putMeta(db, "label", legacy.optString("label", "Minha lista"))
                putMeta(db, "source", legacy.optString("source", "arquivo local"))
                importLegacyFavorites(db)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Legacy favorites come from a string set of URLs, and each one goes to the 'default' profile.
     * INSERT OR IGNORE skips URLs that are already favorites there.
     */
    private fun importLegacyFavorites(db: SQLiteDatabase) {
        val favorites = appContext.getSharedPreferences("orbita_m3u_v04", Context.MODE_PRIVATE)
            .getStringSet("favorites_v045", emptySet()).orEmpty()
        val statement = db.compileStatement("INSERT OR IGNORE INTO favorites(profile_id,url) VALUES('default',?)")
        statement.use { favorites.forEach { url ->
            statement.clearBindings()
            statement.bindString(1, url)
            statement.executeInsert()
        } }
    }

    /**
     * Rewrites the source and epg_url values that OrbitaCatalogSecrets.needsMigration flags, by
     * writing them back through putMeta.
     */
    private fun migratePrivateMetadata(db: SQLiteDatabase) {
        // A read-only first pass decides whether any write is needed, so a database with nothing
        // to migrate never opens a write transaction.
        val needsMigration = db.rawQuery(
            "SELECT key,value FROM meta WHERE key IN ('source','epg_url')",
            null,
        ).use { cursor ->
            var found = false
            while (cursor.moveToNext()) {
                if (OrbitaCatalogSecrets.needsMigration(cursor.getString(0), cursor.getString(1))) {
                    found = true
                }
            }
            found
        }
        if (!needsMigration) return

        // Non-exclusive, so readers under write-ahead logging are not blocked while the rows are
        // rewritten.
        db.beginTransactionNonExclusive()
        try {
            // Rows are read again inside the transaction and collected into a list before any
            // write. The updates to meta then happen after the cursor over meta is closed.
            val rows = mutableListOf<Pair<String, String>>()
            db.rawQuery("SELECT key,value FROM meta WHERE key IN ('source','epg_url')", null).use { cursor ->
                while (cursor.moveToNext()) {
                    rows += cursor.getString(0) to cursor.getString(1)
                }
            }
            // Only flagged pairs are rewritten. putMeta passes the value through
            // OrbitaCatalogSecrets.encode for that key.
            rows.forEach { (key, value) ->
                if (OrbitaCatalogSecrets.needsMigration(key, value)) putMeta(db, key, value)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * INSERT OR REPLACE overwrites an existing key, so the table holds at most one value per key.
     * Every value is stored as OrbitaCatalogSecrets.encode(key, value), and summary decodes source
     * and epg_url on the way out.
     */
    private fun putMeta(db: SQLiteDatabase, key: String, value: String) {
        db.execSQL(
            "INSERT OR REPLACE INTO meta(key,value) VALUES(?,?)",
            arrayOf(key, OrbitaCatalogSecrets.encode(key, value)),
        )
    }

    /**
     * Column order here fixes the bind indexes 1 to 13 used in insertRow; adding a column means
     * changing both.
     */
    private fun insertStatement(db: SQLiteDatabase) = db.compileStatement(
        "INSERT INTO media(name,group_title,url,logo,tvg_id,kind,description,series_title," +
            "season_number,episode_number,name_search,group_search,series_search)" +
            " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)"
    )

    /**
     * Binds one entry into the shared insert statement and executes it. The kind comes from
     * forcedKind when given, otherwise from MediaClassifier.classify, and it decides whether the
     * series columns are filled.
     */
    private fun insertRow(stmt: SQLiteStatement, item: M3uEntry, forcedKind: MediaKind? = null, cache: CatalogImportSearchCache? = null) {
        stmt.clearBindings()
        stmt.bindString(1, item.name); stmt.bindString(2, item.group); stmt.bindString(3, item.url)
        stmt.bindString(4, item.logo); stmt.bindString(5, item.tvgId)
        // import passes the kind chosen by its ImportSession; initialize passes none and
        // classifies each entry alone.
        val kind = forcedKind ?: MediaClassifier.classify(item)
        // Series hierarchy is only extracted for SERIES rows, so other kinds store an empty show
        // and -1 season and episode.
        val episode = if (kind == MediaKind.SERIES) SeriesHierarchy.extract(item.name, item.group) else null
        stmt.bindString(6, kind.name); stmt.bindString(7, item.description)
        // With no episode, the show binds '' and the season -1; episode below likewise binds -1.
        stmt.bindString(8, episode?.show.orEmpty()); stmt.bindLong(9, episode?.season?.toLong() ?: -1L)
        stmt.bindLong(10, episode?.episode?.toLong() ?: -1L)
        stmt.bindString(11, CatalogSearchKey.normalize(item.name))
        // When import supplies a cache, its result is used for the group and show search keys;
        // otherwise each value is normalized directly with CatalogSearchKey.normalize.
        stmt.bindString(12, cache?.group(item.group) ?: CatalogSearchKey.normalize(item.group))
        stmt.bindString(13, cache?.show(episode?.show.orEmpty()) ?: CatalogSearchKey.normalize(episode?.show.orEmpty()))
        stmt.executeInsert()
    }

    /**
     * Replaces the whole catalog with the parsed playlist in a single transaction and returns the
     * parser's total. onStage reports READING and then INDEXING, onProgress reports the inserted
     * count, and beforeCommit runs just before commit. A failure at any step, including in the
     * callbacks, rolls back to the previous catalog, its indexes and its meta values.
     */
    fun import(
        reader: Reader,
        sourceUrl: String?,
        label: String,
        source: String,
        onStage: (PlaylistImportStage) -> Unit = {},
        onProgress: (Int) -> Unit = {},
        beforeCommit: () -> Unit = {}
    ): Int {
        val db = writableDatabase
        // Non-exclusive, so screens can keep reading the old catalog under write-ahead logging
        // until this transaction commits.
        db.beginTransactionNonExclusive()
        var total = 0
        var inserted = 0
        var movies = 0
        var series = 0
        // True only when a snapshot of the old titles was taken and, later, the new-title counts
        // were computed; it gates the notification after commit.
        var snapshotReady = false
        try {
            // When the same source is refreshed, keep the previous movie and series titles
            // so that newly added ones can be announced after the import.
            snapshotReady = sourceUrl != null &&
                runCatching { OrbitaCatalogNews.canNotify(appContext) }.getOrDefault(false) &&
                db.rawQuery(
                    "SELECT 1 FROM meta WHERE key='refresh_source_hash' AND value=?",
                    arrayOf(sourceHash(sourceUrl)),
                ).use { it.moveToFirst() } && runCatching {
                // The snapshot lives in the connection's temp schema. Any leftover table of that
                // name is dropped first, and a failure here only turns the snapshot off.
                db.execSQL("DROP TABLE IF EXISTS temp.orbita_news_old")
                db.execSQL("CREATE TEMP TABLE orbita_news_old(kind TEXT, grp TEXT, title TEXT, PRIMARY KEY(kind,grp,title)) WITHOUT ROWID")
                // The key is (kind, group, title), so OR IGNORE keeps one row for titles repeated
                // in a group.
                db.execSQL("INSERT OR IGNORE INTO orbita_news_old SELECT kind,group_title,name FROM media WHERE kind IN ('MOVIE','SERIES')")
                true
            }.getOrDefault(false)

            // Same six definitions as onCreate, paired with their names so they can be dropped now
            // and recreated after the insert.
            val secondaryIndexes = listOf(
                "media_kind_group" to "CREATE INDEX media_kind_group ON media(kind, group_title)",
                "media_kind_id" to "CREATE INDEX media_kind_id ON media(kind, id)",
                "media_name_order" to "CREATE INDEX media_name_order ON media(kind,group_title,name COLLATE NOCASE,id)",
                "media_url_lookup" to "CREATE INDEX media_url_lookup ON media(url)",
                "media_series_season" to "CREATE INDEX media_series_season ON media(kind,group_title,series_title,season_number,episode_number,id)",
                "media_series_global" to "CREATE INDEX media_series_global ON media(kind,series_title,season_number,episode_number,id)",
            )
            // Dropping the indexes before the bulk insert avoids updating six indexes per row;
            // they are rebuilt once in the INDEXING stage.
            secondaryIndexes.forEach { (name, _) -> db.execSQL("DROP INDEX IF EXISTS $name") }

            // Only media rows are deleted. Favorites and history stay, keyed by URL, and match
            // again when the new playlist contains the same URLs.
            db.delete("media", null, null)
            // Resets the guide URL so a previous playlist's guide does not stay when the new one
            // declares none; the parser callback below overwrites it when it does.
            putMeta(db, "epg_url", "")
            // Drops the cached counts so the next summary call recounts from the new rows.
            db.delete("meta", "key=?", arrayOf("summary_counts_v097"))
            // The validators are cleared along with the old catalog, so storeRefreshValidators has
            // to be called after a successful import for refreshValidators, and the next snapshot
            // check, to find a matching hash.
            db.delete("meta", "key IN ('refresh_etag','refresh_last_modified','refresh_source_hash')", null)
            val statement = insertStatement(db)
            // One classification session and one search cache per import, shared across every
            // entry of this playlist.
            val importSession = MediaClassifier.ImportSession()
            val searchCache = CatalogImportSearchCache()
            onStage(PlaylistImportStage.READING)
            // The value returned by parseEach becomes import's result, while inserted counts the
            // rows actually written here.
            total = statement.use { M3uParser.parseEach(
                reader,
                sourceUrl,
                { guide -> putMeta(db, "epg_url", guide) },
                { entry ->
                    insertRow(statement, entry, importSession.classify(entry), searchCache)
                    // Reports progress every 8,000 rows. With 20,000 rows, for example, onProgress
                    // receives 8,000 and 16,000 and nothing for the last 4,000.
                    if (++inserted % 8_000 == 0) onProgress(inserted)
                },
            ) }
            // Throwing here skips setTransactionSuccessful, so the deleted media, meta and indexes
            // are all restored.
            if (inserted <= 0) throw IllegalArgumentException("Não foram encontrados itens M3U válidos")
            onStage(PlaylistImportStage.INDEXING)
            // Rebuilds the indexes dropped above, after all rows are in place.
            secondaryIndexes.forEach { (_, create) -> db.execSQL(create) }
            putMeta(db, "label", label)
            putMeta(db, "source", source)
            // EXCEPT leaves the (kind, group, name) triples absent from the snapshot, counted per
            // kind. With an old catalog of movies A and B and a new one of A, B and C, movies
            // becomes 1. A failure sets snapshotReady to false, so no notification is sent.
            if (snapshotReady) {
                snapshotReady = runCatching {
                    db.rawQuery("SELECT kind,COUNT(*) FROM (SELECT kind,group_title,name FROM media WHERE kind IN ('MOVIE','SERIES') EXCEPT SELECT kind,grp,title FROM orbita_news_old) GROUP BY kind", null).use { cursor ->
                        while (cursor.moveToNext()) if (cursor.getString(0) == "MOVIE") movies = cursor.getInt(1) else series = cursor.getInt(1)
                    }
                }.isSuccess
                // The temp table is dropped inside the transaction, and a failure to drop it is
                // ignored.
                runCatching { db.execSQL("DROP TABLE temp.orbita_news_old") }
            }
            // Runs inside the open transaction; an exception from it rolls back the whole import.
            beforeCommit()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Notifies only after the commit has succeeded, and any failure from the notifier is
        // swallowed so it cannot fail a completed import.
        if (snapshotReady) runCatching { OrbitaCatalogNews.notify(appContext, movies, series) }
        return total
    }

    /**
     * SHA-256 of the address in UTF-8, written as 64 lowercase hex characters. The hash is what is
     * stored and compared, not the address itself.
     */
    private fun sourceHash(source: String) = MessageDigest.getInstance("SHA-256")
        .digest(source.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Returns validators only when they belong to the exact remote source being refreshed. */
    fun refreshValidators(address: String): RefreshValidators? {
        // A missing or blank stored hash reads as null, which never equals a computed hash, so
        // there are no validators until storeRefreshValidators has run.
        val db = readableDatabase
        if (validatorValue(db, "refresh_source_hash") != sourceHash(address)) return null
        return RefreshValidators(
            etag = validatorValue(db, "refresh_etag"),
            lastModified = validatorValue(db, "refresh_last_modified"),
        )
    }

    /**
     * Blank values read as null, so a validator stored as '' reads as absent.
     */
    private fun validatorValue(db: SQLiteDatabase, key: String): String? =
        db.rawQuery("SELECT value FROM meta WHERE key=? LIMIT 1", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).takeIf { it.isNotBlank() } else null
        }

    /** Stores the HTTP validators together with the hash of the source they belong to. */
    fun storeRefreshValidators(address: String, etag: String?, lastModified: String?) {
        // The hash and both validators are written in one transaction, so refreshValidators never
        // sees a hash without the validators that belong to it.
        val db = writableDatabase
        db.beginTransactionNonExclusive()
        try {
            putMeta(db, "refresh_source_hash", sourceHash(address))
            // A null etag is stored as '' and read back as null by validatorValue; the etag is cut
            // to 200 characters and last-modified to 150.
            putMeta(db, "refresh_etag", etag?.take(200).orEmpty())
            putMeta(db, "refresh_last_modified", lastModified?.take(150).orEmpty())
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Either field is null when the server sent none or the stored value was blank.
     */
    data class RefreshValidators(val etag: String?, val lastModified: String?)

    /**
     * Lists movie titles and series show names for external lookup, most recently inserted first,
     * a page at a time through limit and offset.
     */
    fun tmdbCandidates(limit: Int = 100, offset: Int = 0): List<TmdbCandidate> {
        val rows = mutableListOf<TmdbCandidate>()
        /**
         * Movies are grouped by exact name and series by non-empty series_title, each taking the
         * smallest group, the largest logo and the largest id as recent. UNION ALL merges the two
         * lists, and ORDER BY recent DESC puts the newest rows of the current catalog first.
         */
        readableDatabase.rawQuery(
            "SELECT title,kind,grp,logo FROM (" +
                "SELECT name AS title,'MOVIE' AS kind, MIN(group_title) AS grp," +
                "MAX(logo) AS logo,MAX(id) AS recent FROM media WHERE kind='MOVIE' GROUP BY name " +
                "UNION ALL SELECT series_title AS title,'SERIES' AS kind,MIN(group_title) AS grp," +
                "MAX(logo) AS logo,MAX(id) AS recent FROM media WHERE kind='SERIES' AND series_title<>'' " +
                "GROUP BY series_title) ORDER BY recent DESC LIMIT ? OFFSET ?",
            arrayOf(limit.toString(), offset.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The kind column is one of the two literals in the query, so valueOf always finds
                // a MediaKind here.
                rows += TmdbCandidate(
                    name = cursor.getString(0),
                    group = cursor.getString(2),
                    logo = cursor.getString(3),
                    kind = MediaKind.valueOf(cursor.getString(1)),
                )
            }
        }
        return rows
    }

    data class TmdbCandidate(val name: String, val group: String, val logo: String, val kind: MediaKind)

    /**
     * Builds the header counts from meta and media. The counts are cached in meta as five
     * pipe-separated numbers until import deletes that key, or clear deletes all of meta.
     */
    fun summary(): CatalogSummary {
        val db = readableDatabase
        val label = db.rawQuery("SELECT value FROM meta WHERE key='label'", null).use { if (it.moveToFirst()) it.getString(0) else "" }
        val source = db.rawQuery("SELECT value FROM meta WHERE key='source'", null).use { if (it.moveToFirst()) OrbitaCatalogSecrets.decode("source", it.getString(0)) else "" }
        val epg = db.rawQuery("SELECT value FROM meta WHERE key='epg_url'", null).use { if (it.moveToFirst()) OrbitaCatalogSecrets.decode("epg_url", it.getString(0)) else "" }
        val cached = db.rawQuery("SELECT value FROM meta WHERE key='summary_counts_v097' LIMIT 1", null).use { if (it.moveToFirst()) it.getString(0) else null }
        /**
         * The cache is used only when it has exactly five parts that all parse as non-negative
         * integers; anything else is recounted.
         */
        val counts = cached?.split('|')?.takeIf { it.size == 5 }?.mapNotNull { it.toIntOrNull()?.takeIf { n -> n >= 0 } }?.takeIf { it.size == 5 }
            ?: run {
                var live = 0;var movies = 0;var series = 0
                db.rawQuery("SELECT kind,COUNT(*) FROM media GROUP BY kind", null).use { c ->
                    while (c.moveToNext()) when (c.getString(0)) { "LIVE" -> live=c.getInt(1); "MOVIE" -> movies=c.getInt(1); "SERIES" -> series=c.getInt(1) }
                }
                // Counts distinct shows case-insensitively, so "Lost" and "LOST" count once.
                val seriesCount = seriesCount()
                val categories = db.rawQuery("SELECT COUNT(DISTINCT group_title) FROM media", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
                // Stored in the order live, movies, series episodes, shows, categories, the same
                // order the parse above expects.
                listOf(live,movies,series,seriesCount,categories).also { putMeta(db,"summary_counts_v097",it.joinToString("|")) }
            }
        /**
         * Worked example: a cache of "120|800|4000|95|40" gives a total of 4920, 120 live, 800
         * movies, 95 shows and 40 categories. The 4,000 episode rows appear only in the total.
         */
        return CatalogSummary(label, source, counts[0] + counts[1] + counts[2], counts[0], counts[1], counts[3], counts[4], epg)
    }

    /**
     * Global search returning up to limitPerKind live and movie rows plus series show cards,
     * filtered by text, category and year and limited to the sections section allows.
     */
    fun searchAll(
        text: String,
        limitPerKind: Int = 18,
        groupFilter: String = "",
        yearFilter: String = "",
        section: String = "TODOS",
    ): GlobalSearchResults {
        // Trimmed, cut to 100 characters and normalized. The result is null when the trimmed text
        // is under two characters or normalizes to empty.
        val query = text.trim().take(100).takeIf { it.length >= 2 }?.let(CatalogSearchKey::normalize)?.takeIf { it.isNotEmpty() }
        val categoryNeedle = groupFilter.trim().take(80).takeIf { it.length >= 2 }?.let(CatalogSearchKey::normalize)?.takeIf { it.isNotEmpty() }
        val yearNeedle = CatalogSearchFilters.validYear(yearFilter)
        // Returns empty results when the text or group filter has two or more characters but
        // normalizes to empty, or when no text, group or year filter is left at all. A
        // one-character text with no other filter, for example, returns nothing.
        if (text.trim().length >= 2 && query == null || groupFilter.trim().length >= 2 && categoryNeedle == null || query == null && categoryNeedle == null && yearNeedle == null) return GlobalSearchResults(emptyList(), emptyList(), emptyList())
        val profileId = Profiles.activeId(appContext)
        // Clamps the per-kind limit, so 100 becomes 40 and 0 becomes 1.
        val safeLimit = limitPerKind.coerceIn(1, 40)
        val db = readableDatabase

        // Builds the WHERE clause for one kind and returns up to safeLimit rows, newest id first.
        // A kind excluded by section gives an empty list without querying.
        fun mediaIn(kind: MediaKind): List<MediaRow> {
            if (!CatalogSearchFilters.allowsSection(section, kind.name)) return emptyList()
            val where = StringBuilder(" FROM media m WHERE m.kind=?")
            val arguments = mutableListOf<String>(kind.name)
            query?.let { where.append(" AND instr(m.name_search,?)>0"); arguments += it }
            categoryNeedle?.let { where.append(" AND instr(m.group_search,?)>0"); arguments += it }
            // The year is matched as a substring of the raw name or description, not the
            // normalized columns, and it is bound twice for the two instr calls.
            yearNeedle?.let { where.append(" AND (instr(m.name,?)>0 OR instr(m.description,?)>0)"); arguments += it; arguments += it }
            val sql = "SELECT m.id,m.name,m.group_title,m.url,m.logo,m.tvg_id,m.description," +
                "EXISTS(SELECT 1 FROM favorites f WHERE f.profile_id=? AND f.url=m.url)" +
                where + " ORDER BY m.id DESC LIMIT ?"
            val output = mutableListOf<MediaRow>()
            // Bind order follows placeholder order: profile id for the favorite subquery, then the
            // kind and filter values, then the limit.
            db.rawQuery(sql, (listOf(profileId) + arguments + safeLimit.toString()).toTypedArray()).use { result ->
                while (result.moveToNext()) {
                    output += MediaRow(
                        result.getLong(0),
                        M3uEntry(result.getString(1), result.getString(2), result.getString(3), result.getString(4), result.getString(5), result.getString(6)),
                        result.getInt(7) == 1,
                    )
                }
            }
            return output
        }

        val live = mediaIn(MediaKind.LIVE)
        val movies = mediaIn(MediaKind.MOVIE)

        // Series are represented by their TV-show card, not by every episode row.
        val series = mutableListOf<SeriesFeature>()
        // Series are grouped into shows, case-insensitively by title, with episode count and a
        // non-empty logo; rows with an empty series_title never appear.
        if (CatalogSearchFilters.allowsSection(section, "SERIES")) {
            val where = StringBuilder(" FROM media m WHERE m.kind='SERIES' AND m.series_title<>''")
            val arguments = mutableListOf<String>()
            query?.let { where.append(" AND instr(m.series_search,?)>0"); arguments += it }
            categoryNeedle?.let { where.append(" AND instr(m.group_search,?)>0"); arguments += it }
            yearNeedle?.let { where.append(" AND (instr(m.name,?)>0 OR instr(m.description,?)>0)"); arguments += it; arguments += it }
            // With a category filter, one show listed in two groups gives two cards; without one,
            // the show collapses into a single card.
            val groupBy = if (categoryNeedle != null)
                " GROUP BY m.group_title,m.series_title COLLATE NOCASE "
            else
                " GROUP BY m.series_title COLLATE NOCASE "
            // The first column is the group title when a category filter is set, otherwise the
            // literal 'Todas'.
            val seriesSql = "SELECT ${if (categoryNeedle != null) "m.group_title" else "'Todas'"}," +
                "m.series_title,COUNT(*),MAX(NULLIF(m.logo,''))" +
                where + groupBy + " ORDER BY m.series_title COLLATE NOCASE LIMIT ?"
            db.rawQuery(seriesSql, (arguments + safeLimit.toString()).toTypedArray()).use { result ->
                while (result.moveToNext()) {
                    series += SeriesFeature(
                        result.getString(0),
                        result.getString(1),
                        result.getInt(2),
                        result.getString(3).orEmpty(),
                    )
                }
            }
        }
        return GlobalSearchResults(live, movies, series)
    }

    /**
     * Suggests unwatched movies for the active profile from the four groups with the most watched
     * movies, newest id first.
     */
    fun recommendations(limit: Int = 12): List<MediaRow> {
        val output = mutableListOf<MediaRow>()
        val profileId = Profiles.activeId(appContext)
        val favorite = "EXISTS(SELECT 1 FROM favorites f WHERE f.profile_id=? AND f.url=m.url)"
        // Profile id is bound three times, for the favorite flag, for the watched-group subquery
        // and for the not-yet-watched check, in the order the placeholders appear.
        readableDatabase.rawQuery(
            "SELECT m.id,m.name,m.group_title,m.url,m.logo,m.tvg_id,m.description,$favorite " +
                "FROM media m WHERE m.kind='MOVIE' AND m.group_title IN (SELECT watched.group_title " +
                "FROM watch_history h JOIN media watched ON watched.url=h.url " +
                "WHERE h.profile_id=? AND watched.kind='MOVIE' GROUP BY watched.group_title " +
                "ORDER BY COUNT(*) DESC LIMIT 4) AND NOT EXISTS(SELECT 1 FROM watch_history h2 " +
                "WHERE h2.profile_id=? AND h2.url=m.url) ORDER BY m.id DESC LIMIT ?",
            arrayOf(profileId, profileId, profileId, limit.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) output += MediaRow(
                cursor.getLong(0),
                M3uEntry(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)),
                cursor.getInt(7) == 1,
            )
        }
        return output
    }

    /**
     * Other movies from the reference's group, newest first, excluding the reference URL and rows
     * rejected by the parental rules.
     */
    fun similarMovies(reference: M3uEntry, limit: Int = 10): List<MediaRow> {
        if (reference.url.isBlank()) return emptyList()
        val output = ArrayList<MediaRow>(limit)
        val profileId = Profiles.activeId(appContext)
        val favorite = "EXISTS(SELECT 1 FROM favorites f WHERE f.profile_id=? AND f.url=m.url)"
        // Fetches limit times 8 rows because filtering happens afterwards in Kotlin. With limit
        // 10, up to 80 rows are read, and fewer than 10 come back if too many are filtered out.
        readableDatabase.rawQuery(
            "SELECT m.id,m.name,m.group_title,m.url,m.logo,m.tvg_id,m.description,$favorite " +
                "FROM media m WHERE m.kind='MOVIE' AND m.group_title=? AND m.url<>? " +
                "ORDER BY m.id DESC LIMIT ?",
            arrayOf(profileId, reference.group, reference.url, (limit * 8).toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val entry = M3uEntry(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6))
                // Adult entries and entries the active profile does not permit are skipped before
                // counting toward the limit.
                if (ParentalControl.isAdult(entry) || !ParentalControl.permittedByProfile(appContext, entry)) continue
                output += MediaRow(cursor.getLong(0), entry, cursor.getInt(7) == 1)
                if (output.size >= limit) break
            }
        }
        return output
    }

    /** Returns kids rows for one shelf, matched by group keywords, shelf rules and the kids audience. */
    fun kidsMedia(shelf: OrbitaKidsRules.Shelf, limit: Int = 140): List<MediaRow> {
        // Newest rows first. Live rows serve only the CHANNELS shelf, and movies and series serve
        // every other shelf.
        val rows = ArrayList<MediaRow>(limit)
        val profileId = Profiles.activeId(appContext)
        val kinds = if (shelf == OrbitaKidsRules.Shelf.CHANNELS) "'LIVE'" else "'MOVIE','SERIES'"
        val favorite = "EXISTS(SELECT 1 FROM favorites f WHERE f.url=m.url AND f.profile_id=?)"
        // A keyword match on the lowercased group narrows rows in SQL; OrbitaKidsRules and the
        // kids audience rules then decide in Kotlin. The SQL has no LIMIT, so every keyword match
        // may be read.
        readableDatabase.rawQuery(
            "SELECT m.id,m.name,m.group_title,m.url,m.logo,m.tvg_id,m.description,m.kind,$favorite " +
                "FROM media m WHERE m.kind IN ($kinds) " +
                "AND (lower(m.group_title) LIKE '%infantil%' OR lower(m.group_title) LIKE '%kids%' " +
                "OR lower(m.group_title) LIKE '%desenho%' OR lower(m.group_title) LIKE '%cartoon%' " +
                "OR lower(m.group_title) LIKE '%animac%' OR lower(m.group_title) LIKE '%junior%' " +
                "OR lower(m.group_title) LIKE '%crianca%' OR lower(m.group_title) LIKE '%anime%') " +
                "ORDER BY m.id DESC",
            arrayOf(profileId),
        ).use { cursor ->
            val seenSeries = HashSet<String>()
            // moveToNext runs before the size check, and the loop ends once limit rows have passed
            // every filter.
            while (cursor.moveToNext() && rows.size < limit) {
                val entry = M3uEntry(
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                )
                // A kind name MediaKind does not know skips the row instead of failing the whole
                // shelf.
                val kind = runCatching { MediaKind.valueOf(cursor.getString(7)) }.getOrNull() ?: continue
                // The row must belong to exactly this shelf, not just to any kids shelf.
                if (OrbitaKidsRules.shelf(kind, entry.name, entry.group, entry.description) != shelf) continue
                if (!ProfileAudienceRules.allowed(ProfileAudience.INFANTIL, entry.name, entry.group, entry.description)) continue
                if (kind == MediaKind.SERIES) {
                    // Series rows are reduced to one row per show, keyed by the lowercased show
                    // name, so the newest episode stands for the show.
                    val key = SeriesHierarchy.extract(entry.name, entry.group).show.lowercase()
                    if (!seenSeries.add(key)) continue
                }
                rows += MediaRow(cursor.getLong(0), entry, cursor.getInt(8) == 1)
            }
        }
        return rows
    }

    /**
     * No unique constraint covers url, so when several rows share it, LIMIT 1 returns whichever
     * one SQLite finds first.
     */
    fun entryByUrl(url: String): M3uEntry? {
        if (url.isBlank()) return null
        return readableDatabase.rawQuery(
            "SELECT name,group_title,url,logo,tvg_id,description FROM media WHERE url=? LIMIT 1",
            arrayOf(url),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            M3uEntry(
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
            )
        }
    }

    /** Returns Kids episodes for a show, optionally restricted to one season. */
    fun kidsEpisodes(show: String, season: Int? = null, limit: Int = 200): List<MediaRow> {
        // Episodes come ordered by season, episode and id. The show match ignores case, and rows
        // with season -1 sort before season 1.
        val rows = mutableListOf<MediaRow>()
        val profileId = Profiles.activeId(appContext)
        readableDatabase.rawQuery(
            "SELECT m.id,m.name,m.group_title,m.url,m.logo,m.tvg_id,m.description," +
                "m.season_number,EXISTS(SELECT 1 FROM favorites f WHERE f.profile_id=? AND f.url=m.url) " +
                "FROM media m WHERE m.kind='SERIES' AND m.series_title=? COLLATE NOCASE " +
                "ORDER BY m.season_number,m.episode_number,m.id",
            arrayOf(profileId, show),
        ).use { cursor ->
            while (cursor.moveToNext() && rows.size < limit) {
                // Season filtering happens in Kotlin, so skipped rows still cost a read, while
                // only kept rows count toward limit.
                if (season != null && cursor.getInt(7) != season) continue
                val entry = M3uEntry(
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                )
                // A null shelf means the kids rules do not place this episode anywhere, so it is
                // left out.
                if (OrbitaKidsRules.shelf(MediaKind.SERIES, entry.name, entry.group, entry.description) == null) continue
                if (!ProfileAudienceRules.allowed(ProfileAudience.INFANTIL, entry.name, entry.group, entry.description)) continue
                rows += MediaRow(cursor.getLong(0), entry, cursor.getInt(8) == 1)
            }
        }
        return rows
    }

    /**
     * Distinct non-empty show titles, compared case-insensitively; summary stores this as its show
     * count.
     */
    fun seriesCount(): Int =
        readableDatabase.rawQuery(
            "SELECT COUNT(DISTINCT series_title COLLATE NOCASE) FROM media " +
                "WHERE kind='SERIES' AND series_title<>''",
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /**
     * Folders appear in the order their first row was inserted, which for one import is the
     * playlist order.
     */
    fun folders(kind: MediaKind): List<CategoryFolder> {
        val output = mutableListOf<CategoryFolder>()
        readableDatabase.rawQuery(
            "SELECT group_title, COUNT(*) FROM media WHERE kind=? GROUP BY group_title ORDER BY MIN(id) ASC",
            arrayOf(kind.name),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                output += CategoryFolder(cursor.getString(0), cursor.getInt(1))
            }
        }
        return output
    }

    /**
     * The "Todas" sentinel is put first; page, seriesShows and searchAll-style callers treat it as
     * no group filter.
     */
    fun groups(kind: MediaKind): List<String> {
        val result = mutableListOf("Todas")
        readableDatabase.rawQuery(
            "SELECT group_title FROM media WHERE kind=? GROUP BY group_title ORDER BY MIN(id) ASC",
            arrayOf(kind.name),
        ).use { cursor ->
            while (cursor.moveToNext()) result += cursor.getString(0)
        }
        return result
    }

    /**
     * The first limit shows by earliest row, one card per case-insensitive title, with the label
     * 'Todas'.
     */
    fun featuredSeries(limit: Int = 12): List<SeriesFeature> {
        val output = mutableListOf<SeriesFeature>()
        readableDatabase.rawQuery(
            "SELECT 'Todas',series_title,COUNT(*),MAX(NULLIF(logo,'')) FROM media WHERE kind='SERIES' AND series_title<>'' " +
                "GROUP BY series_title COLLATE NOCASE ORDER BY MIN(id) ASC LIMIT ?",
            arrayOf(limit.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) output += SeriesFeature(
                cursor.getString(0),
                cursor.getString(1),
                cursor.getInt(2),
                cursor.getString(3).orEmpty(),
            )
        }
        return output
    }

    /**
     * A page of show cards with a total. Pass knownTotal to skip the COUNT query when paging
     * through a result already counted.
     */
    fun seriesShows(group: String, search: String = "", limit: Int = 70, offset: Int = 0, sort: String = "ORIGINAL", knownTotal: Int? = null): SeriesShowsPage {
        val filter = StringBuilder(" FROM media WHERE kind='SERIES'")
        val arguments = mutableListOf<String>()
        if (group != "Todas") { filter.append(" AND group_title=?"); arguments += group }
        if (search.isNotBlank()) {
            val needle = CatalogSearchKey.normalize(search)
            // When search normalizes to empty, 0=1 makes the page empty and no argument is added,
            // keeping placeholders and arguments equal.
            filter.append(if (needle.isEmpty()) " AND 0=1" else " AND instr(series_search,?)>0")
            if (needle.isNotEmpty()) arguments += needle
        }
        val db = readableDatabase
        // The total counts distinct titles case-insensitively, matching the GROUP BY in the page
        // query; an empty series_title counts as one title here.
        val total = knownTotal ?: db.rawQuery("SELECT COUNT(DISTINCT series_title COLLATE NOCASE)$filter", arguments.toTypedArray()).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        // Sorts by "AZ" or "ZA" on title, with ties broken by first insertion; any other value
        // keeps playlist order.
        val order = when(sort){"AZ" -> "series_title COLLATE NOCASE ASC, MIN(id) ASC";"ZA" -> "series_title COLLATE NOCASE DESC, MIN(id) ASC";else -> "MIN(id) ASC"}
        val rows = mutableListOf<SeriesShowRow>()
        db.rawQuery("SELECT series_title,COUNT(*),MAX(NULLIF(logo,''))$filter GROUP BY series_title COLLATE NOCASE ORDER BY $order LIMIT ? OFFSET ?", (arguments + listOf(limit.toString(), offset.toString())).toTypedArray()).use { while(it.moveToNext()) rows += SeriesShowRow(it.getString(0), it.getInt(1), it.getString(2).orEmpty()) }
        return SeriesShowsPage(rows,total)
    }

    /**
     * Seasons of a show across all groups with their episode counts. A -1 season sorts last, so
     * seasons 1, 2 and -1 come back in that order.
     */
    fun seriesSeasons(group: String, show: String): List<SeriesSeasonRow> {
        val rows = mutableListOf<SeriesSeasonRow>()
        readableDatabase.rawQuery(
            "SELECT season_number,COUNT(*) FROM media WHERE kind='SERIES' AND series_title=? COLLATE NOCASE GROUP BY season_number ORDER BY CASE WHEN season_number=-1 THEN 1 ELSE 0 END,season_number",
            arrayOf(show),
        ).use { while(it.moveToNext()) rows += SeriesSeasonRow(it.getInt(0),it.getInt(1)) }
        return rows
    }

    /**
     * One season of a show, paged, optionally filtered by normalized episode name. Unnumbered
     * episodes (-1) come after numbered ones, and ties are ordered by id.
     */
    fun seriesEpisodes(group: String, show: String, season: Int, search: String="", limit: Int=70, offset: Int=0, knownTotal: Int? = null): CatalogPage {
        val filter = StringBuilder(" FROM media m WHERE m.kind='SERIES' AND m.series_title=? COLLATE NOCASE AND m.season_number=?")
        val arguments = arrayListOf(show, season.toString())
        if (search.isNotBlank()) {
            val needle = CatalogSearchKey.normalize(search)
            filter.append(if (needle.isEmpty()) " AND 0=1" else " AND instr(m.name_search,?)>0")
            if (needle.isNotEmpty()) arguments += needle
        }
        val db = readableDatabase
        // The count uses the same filter and arguments but without the profile id, which only the
        // SELECT list's favorite subquery needs.
        val total = knownTotal ?: db.rawQuery("SELECT COUNT(*)$filter", arguments.toTypedArray()).use { if(it.moveToFirst()) it.getInt(0) else 0 }
        val result = mutableListOf<MediaRow>()
        val sql = "SELECT m.id,m.name,m.group_title,m.url,m.logo,m.tvg_id,m.description," +
            "EXISTS(SELECT 1 FROM favorites f WHERE f.url=m.url AND f.profile_id=?)$filter" +
            " ORDER BY CASE WHEN m.episode_number=-1 THEN 1 ELSE 0 END,m.episode_number,m.id LIMIT ? OFFSET ?"
        // The profile id must come first because its placeholder sits in the SELECT list, before
        // the filter's placeholders.
        db.rawQuery(sql, (listOf(Profiles.activeId(appContext)) + arguments + listOf(limit.toString(), offset.toString())).toTypedArray()).use { while(it.moveToNext()) result += MediaRow(it.getLong(0), M3uEntry(it.getString(1),it.getString(2),it.getString(3),it.getString(4),it.getString(5),it.getString(6)), it.getInt(7)==1) }
        return CatalogPage(result,total)
    }

    /**
     * A page of rows of one kind with a total, filtered by group, text and favorites, in playlist
     * or name order.
     */
    fun page(
        kind: MediaKind,
        group: String = "Todas",
        query: String = "",
        favoritesOnly: Boolean = false,
        limit: Int = 70,
        offset: Int = 0,
        sort: String = "ORIGINAL",
        knownTotal: Int? = null,
    ): CatalogPage {
        val where = StringBuilder(" FROM media m WHERE m.kind=?")
        val arguments = mutableListOf<String>(kind.name)

        // "Todas" means no group filter.
        if (group != "Todas") {
            where.append(" AND m.group_title=?")
            arguments += group
        }
        if (query.isNotBlank()) {
            // When the query normalizes to empty, 0=1 empties the result, yet the instr clause and
            // both arguments are still added so placeholders and arguments stay in step.
            if (CatalogSearchKey.normalize(query).isBlank()) where.append(" AND 0=1")
            where.append(" AND (instr(m.name_search,?)>0 OR instr(m.group_search,?)>0)")
            val needle = CatalogSearchKey.normalize(query)
            arguments += needle
            arguments += needle
        }
        // The favorites filter uses the active profile, the same one as the flag in the SELECT
        // list.
        if (favoritesOnly) {
            where.append(" AND EXISTS (SELECT 1 FROM favorites f WHERE f.url=m.url AND f.profile_id=?)")
            arguments += Profiles.activeId(appContext)
        }

        val db = readableDatabase
        // knownTotal skips the COUNT query for later pages of the same filter.
        val total = knownTotal ?: db.rawQuery(
            "SELECT COUNT(*)$where",
            arguments.toTypedArray(),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

        val result = ArrayList<MediaRow>(limit)
        // In descending name order, ties go to higher id first, while ascending name order breaks
        // ties by lower id.
        val order = when(sort){"AZ"->"m.name COLLATE NOCASE ASC,m.id ASC";"ZA"->"m.name COLLATE NOCASE DESC,m.id DESC";else->"m.id ASC"}
        val sql = "SELECT m.id,m.name,m.group_title,m.url,m.logo,m.tvg_id,m.description," +
            "EXISTS(SELECT 1 FROM favorites f WHERE f.url=m.url AND f.profile_id=?)" +
            "$where ORDER BY $order LIMIT ? OFFSET ?"
        // Arguments follow placeholder order: the profile for the favorite flag, then the WHERE
        // values, then limit and offset.
        db.rawQuery(
            sql,
            (listOf(Profiles.activeId(appContext)) + arguments + listOf(limit.toString(), offset.toString())).toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val entry = M3uEntry(
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                )
                result += MediaRow(cursor.getLong(0), entry, cursor.getInt(7) == 1)
            }
        }
        return CatalogPage(result, total)
    }

    /**
     * Walks all rows of the kind in insertion order and keeps the first limit that
     * HomeVisibilityRules allows. Nothing limits the SQL, so a strict rule can read the whole
     * kind.
     */
    fun homePreview(kind: MediaKind, limit: Int = 18): List<MediaRow> {
        if (limit <= 0) return emptyList()
        val result = ArrayList<MediaRow>(limit)
        val profileId = Profiles.activeId(appContext)
        readableDatabase.rawQuery(
            "SELECT m.id,m.name,m.group_title,m.url,m.logo,m.tvg_id,m.description," +
                "EXISTS(SELECT 1 FROM favorites f WHERE f.profile_id=? AND f.url=m.url)" +
                " FROM media m WHERE m.kind=? ORDER BY m.id ASC",
            arrayOf(profileId, kind.name),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val entry = M3uEntry(
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                )
                if (!HomeVisibilityRules.allowed(appContext, entry)) continue
                result += MediaRow(cursor.getLong(0), entry, cursor.getInt(7) == 1)
                if (result.size >= limit) break
            }
        }
        return result
    }

    /** Returns the next catalogued episode in the same season, or the next season row when a season ends. */
    fun nextEpisode(url: String): M3uEntry? {
        val db = readableDatabase
        // Looks up the current row's group, show, season and episode by URL; a non-series URL
        // returns null.
        val current = db.rawQuery(
            "SELECT group_title,series_title,season_number,episode_number FROM media " +
                "WHERE url=? AND kind='SERIES' LIMIT 1",
            arrayOf(url),
        ).use { cursor -> if (cursor.moveToFirst()) listOf(cursor.getString(0), cursor.getString(1), cursor.getInt(2).toString(), cursor.getInt(3).toString()) else null } ?: return null
        val show = current[1]
        val season = current[2].toInt()
        val episode = current[3].toInt()
        // A missing show or an unnumbered season or episode gives no next episode.
        if (show.isBlank() || season < 0 || episode < 0) return null
        // Searches the same group and show, case-insensitively, for later episodes of this season
        // or any numbered episode of a later season, taking the lowest. For S2E5, S2E6 comes first
        // if catalogued, otherwise the lowest episode of season 3 or later.
        return db.rawQuery(
            "SELECT name,group_title,url,logo,tvg_id,description FROM media WHERE kind='SERIES' AND group_title=? AND " +
                "series_title=? COLLATE NOCASE AND ((season_number=? AND episode_number>?) OR season_number>?) AND " +
                "episode_number>=0 AND url<>? ORDER BY season_number,episode_number,id LIMIT 1",
            arrayOf(current[0], show, season.toString(), episode.toString(), season.toString(), url),
        ).use { cursor -> if (!cursor.moveToFirst()) null else M3uEntry(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5)) }
    }
    /**
     * Deletes only watch history; favorites of the profile stay.
     */
    fun clearProfileHistory(profile: String = Profiles.activeId(appContext)) {
        writableDatabase.delete("watch_history", "profile_id=?", arrayOf(profile))
    }

    /**
     * URLs are exchanged as SHA-256 hex hashes, so a hash list can only be turned back into
     * favorites for URLs that are in the catalog.
     */
    private fun syncHash(url: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Hashes the active profile's favorite URLs in query order. LIMIT 2501 reads one row past the
     * cap, so exactly 2,500 favorites succeed, while a 2,501st row throws before it is hashed.
     */
    fun favoriteHashesForSync(): Set<String> {
        val hashes = linkedSetOf<String>()
        val profileId = Profiles.activeId(appContext)
        readableDatabase.rawQuery("SELECT url FROM favorites WHERE profile_id=? LIMIT 2501", arrayOf(profileId)).use { cursor ->
            while (cursor.moveToNext()) {
                if (hashes.size >= 2_500) throw IllegalStateException("Limite de 2.500 favoritos para backup atingido.")
                hashes += syncHash(cursor.getString(0))
            }
        }
        return hashes
    }

    /**
     * Hashes every distinct catalog URL and adds the matches as favorites of the active profile in
     * one transaction. Hashes for URLs missing from the current catalog are dropped.
     */
    fun mergeFavoriteHashesForSync(hashes: Set<String>): Int {
        if (hashes.isEmpty()) return 0
        val profileId = Profiles.activeId(appContext)
        val db = writableDatabase
        val statement = db.compileStatement("INSERT OR IGNORE INTO favorites(profile_id,url) VALUES(?,?)")
        db.beginTransaction()
        try {
            var added = 0
            db.rawQuery("SELECT DISTINCT url FROM media", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val url = cursor.getString(0)
                    if (syncHash(url) !in hashes) continue
                    statement.clearBindings()
                    statement.bindString(1, profileId)
                    statement.bindString(2, url)
                    // INSERT OR IGNORE makes executeInsert return -1 for a URL that is already a
                    // favorite, so only new favorites are counted.
                    if (statement.executeInsert() >= 0) added++
                }
            }
            db.setTransactionSuccessful()
            return added
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Marks matching non-live catalog URLs as watched for the active profile.
     */
    fun markWatchedHashesForSync(hashes: Set<String>) {
        if (hashes.isEmpty()) return
        val profileId = Profiles.activeId(appContext)
        val db = writableDatabase
        val statement = db.compileStatement(
            "INSERT OR IGNORE INTO watch_history(profile_id,url,updated_at) VALUES(?,?,?)",
        )
        db.beginTransaction()
        try {
            db.rawQuery("SELECT DISTINCT url FROM media WHERE kind!='LIVE'", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val url = cursor.getString(0)
                    if (syncHash(url) !in hashes) continue
                    statement.clearBindings()
                    statement.bindString(1, profileId)
                    statement.bindString(2, url)
                    // Every matched row gets the current time when it is inserted.
                    statement.bindLong(3, System.currentTimeMillis())
                    // OR IGNORE keeps an existing history row and its timestamp, unlike
                    // recordWatched, which replaces it.
                    statement.executeInsert()
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun isFavorite(entry: M3uEntry): Boolean {
        val profileId = Profiles.activeId(appContext)
        return readableDatabase.rawQuery(
            "SELECT 1 FROM favorites WHERE profile_id=? AND url=? LIMIT 1",
            arrayOf(profileId, entry.url),
        ).use { it.moveToFirst() }
    }

    /**
     * Flips the favorite for the active profile and returns the new state: true when it was added,
     * false when it was removed.
     */
    fun toggleFavorite(entry: M3uEntry): Boolean {
        val db = writableDatabase
        val profileId = Profiles.activeId(appContext)
        val exists = db.rawQuery(
            "SELECT 1 FROM favorites WHERE profile_id=? AND url=? LIMIT 1",
            arrayOf(profileId, entry.url),
        ).use { it.moveToFirst() }
        if (exists) db.delete("favorites", "profile_id=? AND url=?", arrayOf(profileId, entry.url))
        else db.execSQL("INSERT OR IGNORE INTO favorites(profile_id,url) VALUES(?,?)", arrayOf(profileId, entry.url))
        return !exists
    }

    /**
     * Movies with the highest ids, which after an import are the rows latest in the playlist.
     */
    fun latest(limit: Int = 12): List<MediaRow> {
        val output = mutableListOf<MediaRow>()
        val profileId = Profiles.activeId(appContext)
        val favorite = "EXISTS(SELECT 1 FROM favorites f WHERE f.profile_id=? AND f.url=m.url)"
        readableDatabase.rawQuery(
            "SELECT m.id,m.name,m.group_title,m.url,m.logo,m.tvg_id,m.description,$favorite FROM media m WHERE m.kind='MOVIE'" +
                " ORDER BY m.id DESC LIMIT ?",
            arrayOf(profileId, limit.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val entry = M3uEntry(
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                )
                output += MediaRow(cursor.getLong(0), entry, cursor.getInt(7) == 1)
            }
        }
        return output
    }

    /**
     * The favorite condition is the WHERE clause, so the flag column is a constant 1. GROUP BY url
     * collapses catalog rows that share a URL.
     */
    fun favoritePreview(limit: Int = 12): List<MediaRow> {
        val output = mutableListOf<MediaRow>()
        val profileId = Profiles.activeId(appContext)
        val favorite = "EXISTS(SELECT 1 FROM favorites f WHERE f.profile_id=? AND f.url=m.url)"
        readableDatabase.rawQuery(
            "SELECT m.id,m.name,m.group_title,m.url,m.logo,m.tvg_id,m.description,1 FROM media m" +
                " WHERE $favorite GROUP BY m.url ORDER BY m.id DESC LIMIT ?",
            arrayOf(profileId, limit.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val entry = M3uEntry(cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6))
                output += MediaRow(cursor.getLong(0),entry,true)
            }
        }
        return output
    }

    /**
     * Returns favorites first and watched count second, both for the active profile.
     */
    fun profileStats(): Pair<Int, Int> {
        val profileId = Profiles.activeId(appContext)
        val db = readableDatabase
        val favorites = db.rawQuery("SELECT COUNT(*) FROM favorites WHERE profile_id=?", arrayOf(profileId)).use { if(it.moveToFirst()) it.getInt(0) else 0 }
        val watched = db.rawQuery("SELECT COUNT(*) FROM watch_history WHERE profile_id=?", arrayOf(profileId)).use { if(it.moveToFirst()) it.getInt(0) else 0 }
        return favorites to watched
    }

    /**
     * REPLACE rewrites the timestamp of an already watched URL, moving it to the top of recent.
     */
    fun recordWatched(url: String, profile: String = Profiles.activeId(appContext)) {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO watch_history(profile_id,url,updated_at) VALUES(?,?,?)",
            arrayOf(profile, url, System.currentTimeMillis()),
        )
    }

    /**
     * History newest first, resolved to catalog rows, excluding live channels; a history URL with
     * no catalog row is left out by the join.
     */
    fun recent(profile: String = Profiles.activeId(appContext), limit: Int = 12): List<MediaRow> {
        val output = mutableListOf<MediaRow>()
        val favorite = "EXISTS(SELECT 1 FROM favorites f WHERE f.profile_id=? AND f.url=m.url)"
        // The join takes the lowest-id row for each history URL, so duplicate catalog rows give
        // one result. The profile is bound for the favorite flag and again for the history filter.
        readableDatabase.rawQuery(
            "SELECT m.id,m.name,m.group_title,m.url,m.logo,m.tvg_id,m.description,$favorite FROM watch_history h" +
                " JOIN media m ON m.id=(SELECT MIN(m2.id) FROM media m2 WHERE m2.url=h.url)" +
                " WHERE h.profile_id=? AND m.kind!='LIVE' ORDER BY h.updated_at DESC LIMIT ?",
            arrayOf(profile, profile, limit.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val entry = M3uEntry(
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                )
                output += MediaRow(cursor.getLong(0), entry, cursor.getInt(7) == 1)
            }
        }
        return output
    }

    /**
     * Removes both the favorites and the history of one profile; the catalog rows are untouched.
     */
    fun deleteProfileData(profile: String) {
        writableDatabase.delete("favorites", "profile_id=?", arrayOf(profile))
        writableDatabase.delete("watch_history", "profile_id=?", arrayOf(profile))
    }

    /** Apaga completamente o catálogo atual, incluindo favoritos e histórico local. */
    fun clear() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("media", null, null)
            db.delete("meta", null, null)
            db.delete("favorites", null, null)
            db.delete("watch_history", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Runs after the commit and writes empty label, source and guide values. The label row
        // then exists, so initialize does not import legacy data into the cleared catalog.
        putMeta(db, "label", "")
        putMeta(db, "source", "")
        putMeta(db, "epg_url", "")
    }
}
