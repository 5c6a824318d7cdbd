/*
 * Checks an HTTPS manifest for a newer build of this app, downloads the chosen APK through
 * DownloadManager and checks it before handing it to the system installer. check() fetches and
 * parses the stable manifest, and the test one when that channel is selected. It keeps a stored
 * copy of a mandatory stable manifest so that a required update survives a failed or conflicting
 * fetch. start() records the download id, version code and hash in preferences, which pending(),
 * progress(), cancel() and cleanupInstalled() read back, and verify() must succeed before
 * installIntent() gets its file.
 */
package br.com.pelratro.player

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.edit
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class OrbitaUpdateClient(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("orbita_ota", Context.MODE_PRIVATE)
    private val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Baseline version code for every comparison in this class, including the release codes, the
     * stored download code and the minimum versions passed to the rules.
     */
    private val installed = 1625L

    /**
     * The stored value is passed through OrbitaUpdateRules.channel on both read and write, so
     * callers get the rules' form of whatever was saved.
     */
    fun channel() = OrbitaUpdateRules.channel(prefs.getString("channel", "stable").orEmpty())
    fun setChannel(value: String) { prefs.edit().putString("channel", OrbitaUpdateRules.channel(value)).apply() }

    /**
     * At most max entries are read, and each is cut to 1000 characters; blank entries are dropped
     * after the cut, so fewer than max may remain. A missing array gives an empty list.
     */
    private fun strings(json: JSONObject, key: String, max: Int): List<String> {
        val values = json.optJSONArray(key) ?: return emptyList()
        return (0 until minOf(values.length(), max)).map { values.optString(it).take(1000) }.filter { it.isNotBlank() }
    }

    /**
     * Missing or mistyped keys make the JSON getters throw, and each failed require throws
     * IllegalArgumentException, so any bad manifest ends in an exception and never in a partial
     * release.
     */
    private fun parse(body: String, channel: String): OtaRelease {
        val json = JSONObject(body)
        require(json.getInt("schema") == 1 && json.getString("packageName") == app.packageName)
        val code = json.getLong("versionCode")
        val name = json.getString("versionName")
        // Lowercased so it can be compared with the lowercase hex produced when the APK is hashed.
        val hash = json.getString("sha256").lowercase()
        val size = json.getLong("sizeBytes")
        val min = json.getLong("minimumVersionCode")
        require(OrbitaUpdateRules.valid(code, name, hash, size, min))
        require(json.getString("apk") == OrbitaUpdateRules.apkName(code))
        // A manifest for any channel other than stable is rejected unless its minimum version is
        // 0.
        require(channel == "stable" || min == 0L)
        return OtaRelease(code, name, hash, size, min, strings(json, "notes", 20), strings(json, "history", 20), channel)
    }

    /**
     * Re-parses the stored body on every call, and any parse failure yields null. A release is
     * returned only while it is newer than the installed code and the rules still call it
     * required.
     */
    private fun cachedMandatory(): OtaRelease? = runCatching {
        prefs.getString("requiredManifest", null)?.let { parse(it, "stable") }
            ?.takeIf { it.code > installed && OrbitaUpdateRules.required(installed, it.minimum) }
    }.getOrNull()

    private fun fetch(channel: String): OtaRelease? {
        // The timestamp query parameter, together with no-cache and useCaches = false, keeps an
        // intermediate cache from serving an old manifest.
        val connection = URL("${OrbitaUpdateRules.manifestUrl(channel)}?check=${System.currentTimeMillis()}")
            .openConnection() as HttpsURLConnection
        try {
            connection.apply {
                // Redirects are not followed, so a 3xx response falls through to OtaHttpException
                // like any other status that is not 200.
                instanceFollowRedirects = false; connectTimeout = 8000; readTimeout = 8000; useCaches = false
                setRequestProperty("Cache-Control", "no-cache"); setRequestProperty("Accept", "application/json")
            }
            val status = connection.responseCode
            // These statuses mean the channel has no release, which is reported as null and not as
            // an error.
            if (status == 404 || status == 410) return null
            if (status != 200) throw OtaHttpException(status)
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer); if (read < 0) break
                    // The size is checked before writing, so the body never grows past 64 KiB. For
                    // example, 65,000 bytes plus a 4,096-byte read would exceed it and throw.
                    if (output.size() + read > 65536) throw IllegalArgumentException("Informações da versão inválidas.")
                    output.write(buffer, 0, read)
                }
                output.toString("UTF-8").removePrefix("\uFEFF")
            }
            // Parsing happens before anything is stored, so a bad manifest never replaces the
            // cached mandatory copy.
            val release = parse(body, channel)
            if (channel == "stable") {
                val previous = cachedMandatory()
                // A cached mandatory release with the same code but another hash is kept
                val conflictingRelease = previous != null && previous.code == release.code && previous.hash != release.hash
                // The stored copy is rewritten when none exists, or when the rules do not retain
                // it and it does not conflict with the fetched one. The commit is synchronous, so
                // the next cachedMandatory() sees the new state.
                if (previous == null || !OrbitaUpdateRules.retainMandatory(installed, previous.code, previous.minimum, release.code, release.minimum) && !conflictingRelease) {
                    prefs.edit(commit = true) { if (OrbitaUpdateRules.required(installed, release.minimum)) putString("requiredManifest", body) else remove("requiredManifest") }
                }
            }
            return release
        } finally { connection.disconnect() }
    }

    /**
     * Goes through the same path as check(), so it can also rewrite or clear the stored mandatory
     * manifest.
     */
    internal fun stableForDiagnostic() = fetch("stable")

    fun check(): OtaCheck {
        // Read before fetch("stable") runs, because fetch may overwrite or remove the stored
        // manifest.
        val cached = cachedMandatory()
        val stableAttempt = runCatching { fetch("stable") }
        val stable = stableAttempt.getOrNull()
        val preservedMandatory = cached != null && (
            OrbitaUpdateRules.retainMandatory(
                installed, cached.code, cached.minimum, stable?.code, stable?.minimum
            ) || stable != null && cached.code == stable.code && cached.hash != stable.hash)
        // A stable fetch error is rethrown only when no stored mandatory release is kept.
        // Otherwise the error is ignored and the stored release stands in for the fetched one.
        if (!preservedMandatory) stableAttempt.getOrThrow()
        val safeStable = if (preservedMandatory) cached else stable
        // The test channel is fetched only when the stable candidate is missing, not newer, or not
        // required. Its failure is never thrown, only reported in the last OtaCheck field.
        val testAttempt = if (channel() == "test" && (safeStable == null || safeStable.code <= installed || !OrbitaUpdateRules.required(installed, safeStable.minimum))) {
            runCatching { fetch("test") }
        } else null
        val test = testAttempt?.getOrNull()
        val selected = OrbitaUpdateRules.choose(installed, safeStable?.code, safeStable?.minimum ?: 0L, test?.code)
        val selectedRelease = when (selected) { "stable" -> safeStable; "test" -> test; else -> null }
        // The first line is the release name followed by its notes joined with bullets, and the
        // history entries follow. Notes come from the test or stable release even when neither was
        // selected.
        val notes = (selectedRelease ?: test ?: safeStable)?.let { listOf("${it.name}: ${it.notes.joinToString(" • ")}") + it.history } ?: emptyList()
        val hasRelease = safeStable != null || test != null
        return OtaCheck(
            selectedRelease,
            notes,
            hasRelease,
            preservedMandatory,
            testAttempt?.isFailure == true
        )
    }

    fun pending(r: OtaRelease): Long? {
        val id = prefs.getLong("downloadId", -1L)
        // Returns the stored id only if it was recorded for this exact code and hash; -1 marks
        // that nothing is stored.
        return id.takeIf { it >= 0L && prefs.getLong("code", 0L) == r.code && prefs.getString("hash", "") == r.hash }
    }

    fun cancel() {
        // Removal errors are ignored so that the preferences and the verified copies in the cache
        // are still cleared.
        val id = prefs.getLong("downloadId", -1L); if (id >= 0L) runCatching { dm.remove(id) }
        prefs.edit(commit = true) { remove("downloadId"); remove("code"); remove("hash") }
        File(app.cacheDir, "orbita_updates").deleteRecursively()
    }

    fun cleanupInstalled() {
        val code = prefs.getLong("code", 0L)
        // A stored code from 1 up to the installed one means the download is no longer newer, so
        // it is dropped; 0 means nothing is stored.
        if (code in 1L..installed) cancel()
    }

    fun start(r: OtaRelease): Long {
        require(r.code > installed)
        // An existing download is reused unless it failed; progress also reports a failure when
        // the row is gone.
        pending(r)?.let { existing ->
            if (progress(existing).status != DownloadManager.STATUS_FAILED) return existing
        }
        cancel()
        val name = OrbitaUpdateRules.apkName(r.code)
        val directory = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IllegalStateException("Armazenamento indisponível.")
        // The destination must be free before enqueueing; a file that cannot be deleted stops the
        // start.
        val old = File(directory, name); require(!old.exists() || old.delete())
        val request = DownloadManager.Request(Uri.parse(OrbitaUpdateRules.apkUrl(r.code)))
            .setTitle("ÓRBITA Player ${r.name}").setDescription("Atualização do aplicativo")
            .setMimeType("application/octet-stream").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, name)
        val id = dm.enqueue(request)
        // If the record cannot be committed, the just-enqueued download is removed and check
        // throws IllegalStateException, so no download is left without its record.
        check(prefs.edit().putLong("downloadId", id).putLong("code", r.code).putString("hash", r.hash).commit()) {
            dm.remove(id); "Não foi possível registrar o download."
        }
        return id
    }

    fun progress(id: Long): OtaProgress = dm.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
        if (!cursor.moveToFirst()) return@use null
        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
        val current = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
        // For example, 3,000,000 of 12,000,000 bytes gives 25. An unknown or zero total gives 0.
        OtaProgress(status, if (total > 0L) ((current.toDouble() / total) * 100).toInt().coerceIn(0, 100) else 0)
    } ?: OtaProgress(DownloadManager.STATUS_FAILED, 0)

    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    @Suppress("DEPRECATION")
    private fun certs(info: PackageInfo): Set<String> {
        // From API 28 the signers are read from signingInfo. Each certificate is reduced to the
        // SHA-256 hex of its encoded bytes.
        val signatures = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners
        else info.signatures
        return signatures?.map { digest(it.toByteArray()) }?.toSet() ?: emptySet()
    }
    @Suppress("DEPRECATION")
    private fun version(info: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

    fun verify(id: Long, r: OtaRelease): File {
        // Only a completed download that is still recorded for this exact release can be verified.
        require(pending(r) == id && progress(id).status == DownloadManager.STATUS_SUCCESSFUL)
        val directory = File(app.cacheDir, "orbita_updates").apply { mkdirs() }
        val file = File(directory, OrbitaUpdateRules.apkName(r.code))
        try {
            val digester = MessageDigest.getInstance("SHA-256"); var total = 0L
            // The download is copied into the app cache while being hashed, and that copy, not the
            // DownloadManager file, is what gets checked and installed.
            ParcelFileDescriptor.AutoCloseInputStream(dm.openDownloadedFile(id)).use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        total += read
                        // Stops as soon as the data passes the declared size or 512 MiB, so an
                        // oversized file is never fully copied.
                        require(total <= r.size && total <= 512L * 1024L * 1024L)
                        digester.update(buffer, 0, read); output.write(buffer, 0, read)
                    }
                }
            }
            val actual = digester.digest().joinToString("") { "%02x".format(it) }
            // Exact size and hash must both match. A shorter file passes the loop but fails here.
            require(total == r.size && actual == r.hash) { "Integridade do APK inválida." }
            val pm = app.packageManager
            val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: error("APK inválido.")
            @Suppress("DEPRECATION")
            val current = pm.getPackageInfo(app.packageName, flags)
            // Version codes, package names and signer sets of the installed app and the archive go
            // to the rules for the final decision.
            require(
                OrbitaUpdateRules.compatible(
                    version(current), r.code, version(archive),
                    app.packageName, archive.packageName,
                    certs(current), certs(archive)
                )
            ) { "APK incompatível ou assinatura diferente." }
            return file
        } catch (e: Exception) { file.delete(); throw e }
    }

    fun installIntent(file: File): Intent {
        // Without install permission, returns an intent to this app's unknown-sources settings
        // page, so the caller must check again before installing.
        if (!app.packageManager.canRequestPackageInstalls()) {
            return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
        }
        // The authority must match a FileProvider declared for the cache directory, or
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.ota.files", file)
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    fun canInstall() = app.packageManager.canRequestPackageInstalls()
}
