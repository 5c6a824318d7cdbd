/*
 * Keeps one eight-digit recovery code in a no-backup file, sends it to the panel with the device
 * identity, and reports it through pendingCode only once the panel has answered 200. The file
 * holds "timestamp|code", then "timestamp|code|confirmed" after acceptance, and each file access
 * runs under one lock. clear deletes the file, so the next request makes a new code.
 */
package br.com.pelratro.player

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import org.json.JSONObject

object OrbitaRecovery {
    private const val FILE = "orbita_recovery_challenge_v133.txt"
    /**
     * Code lifetime in milliseconds (ten minutes), counted from the last write of the file.
     */
    private const val LIFETIME = 600_000L
    private val lock = Any()

    // Returns the stored code only while it is fresh and the panel has confirmed it.
    fun pendingCode(context: Context): String? = synchronized(lock) {
        val v = (try { AtomicFile(File(context.applicationContext.noBackupFilesDir, FILE)).readFully().decodeToString() } catch (e: Exception) { null })
            ?: return@synchronized null
        val parts = v.split('|')
        val created = parts.getOrNull(0)?.toLongOrNull() ?: return@synchronized null
        val code = parts.getOrElse(1) { "" }
        val elapsed = System.currentTimeMillis() - created
        // A negative elapsed time, from a stamp in the future, also counts as expired.
        if (elapsed !in 0..LIFETIME || !code.matches(Regex("[0-9]{8}")) || parts.getOrNull(2) != "confirmed") null else code
    }

    private fun getOrCreateCode(app: Context): String = synchronized(lock) {
        val atom = AtomicFile(File(app.noBackupFilesDir, FILE))
        val parts = try { atom.readFully().decodeToString().split('|') } catch (e: Exception) { emptyList() }
        val created = parts.getOrNull(0)?.toLongOrNull() ?: 0L
        val existing = parts.getOrElse(1) { "" }
        val elapsed = System.currentTimeMillis() - created
        // A still-fresh code is returned without rewriting the file, so an existing confirmed
        // marker is kept.
        if (elapsed !in 0..LIFETIME || !existing.matches(Regex("[0-9]{8}"))) {
            // nextInt(90_000_000) gives 0..89,999,999, so the sum is always
            // 10,000,000..99,999,999, which is exactly eight digits.
            val code = (10_000_000 + SecureRandom().nextInt(90_000_000)).toString()
            val stream = atom.startWrite()
            try {
                // Written without the confirmed marker, so a newly made code is not pending until
                // the panel accepts it.
                stream.write("${System.currentTimeMillis()}|$code".encodeToByteArray())
                atom.finishWrite(stream)
            } catch (e: Exception) {
                atom.failWrite(stream)
                throw e
            }
            code
        } else existing
    }

    fun clear(context: Context) = synchronized(lock) {
        AtomicFile(File(context.applicationContext.noBackupFilesDir, FILE)).delete()
    }

    fun request(context: Context) {
        val app = context.applicationContext
        var connection: HttpURLConnection? = null
        // Every failure, from file access to the network, is swallowed, so callers learn the
        // outcome only through pendingCode.
        try {
            val code = getOrCreateCode(app)
            val body = JSONObject()
                .put("device_id", DeviceIdentity.getOrCreate(app))
                .put("virtual_mac", DeviceIdentity.virtualMac(app))
                .put("provision_token", DeviceIdentity.provisionToken(app))
                .put("recovery_code", code)
                .toString().toByteArray(StandardCharsets.UTF_8)
            connection = (URL("https://panel.example/api/v1/device/recovery/request").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
                connectTimeout = 4_500; readTimeout = 4_500
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setFixedLengthStreamingMode(body.size)
            }
            connection.outputStream.use { it.write(body) }
            // Rewriting with the current time restarts the lifetime: a code made at minute 0 and
            // confirmed at minute 5 stays pending until minute 15.
            if (connection.responseCode == 200) synchronized(lock) {
                val atom = AtomicFile(File(app.noBackupFilesDir, FILE))
                val stream = atom.startWrite()
                try {
                    stream.write("${System.currentTimeMillis()}|$code|confirmed".encodeToByteArray()); atom.finishWrite(stream)
                } catch (e: Exception) {
                    atom.failWrite(stream)
                }
            }
        } catch (_: Exception) {
        } finally { connection?.disconnect() }
    }
}
