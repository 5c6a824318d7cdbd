package br.com.pelratro.player

import android.app.backup.BackupManager
import android.content.Context
import android.provider.Settings
import android.util.AtomicFile
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Identidade estável do dispositivo.
 *
 * O ID tem o formato `ORB-<UUID>` e é derivado do `ANDROID_ID` (via SHA-256,
 * formatado como UUID v5) ou, na falta dele, gerado aleatoriamente. Fica gravado
 * em `noBackupFilesDir`, junto com um token de provisão; um carimbo de
 * restauração em `filesDir` permite recuperar ambos após reinstalar no mesmo
 * aparelho.
 */
object DeviceIdentity {
    private const val FILE_NAME = "orbita_installation_id_v1.txt"

    /**
     * Only uppercase hex is accepted, so an ID is always exactly 40 characters: "ORB-" plus a
     * 36-character UUID.
     */
    private val VALID = Regex(
        "ORB-[A-F0-9]{8}(?:-[A-F0-9]{4}){3}-[A-F0-9]{12}"
    )

    /**
     * 64 lowercase hex characters, which is the 32 random bytes that provisionToken generates.
     */
    private val TOKEN_RE = Regex("[a-f0-9]{64}")

    // Carimbo de restauração numa subpasta de `filesDir` (restaurável): guarda
    // `ID|hash(ID estável)|token` e só é aceito quando o hash bate com o deste
    // aparelho.
    private const val RESTORE_FILE = "orbita_restore_v1.txt"
    /**
     * A JVM monitor is reentrant, so provisionToken and migrateRegisteredIdentity can call
     * getOrCreate while already holding it.
     */
    private val lock = Any()

    private fun backupFile(app: Context): AtomicFile {
        val dir = File(app.filesDir, "orbita_restore")
        if (!dir.exists()) dir.mkdirs()
        return AtomicFile(File(dir, RESTORE_FILE))
    }

    /**
     * With no usable ANDROID_ID this returns null, and then no restore stamp is ever written or
     * accepted.
     */
    private fun backupFingerprint(app: Context): String? =
        stableId(app)?.let { id ->
            MessageDigest.getInstance("SHA-256")
                .digest(id.toByteArray())
                .joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
        }

    private fun readRestore(app: Context): Pair<String, String>? = try {
        val fp = backupFingerprint(app)
        // A missing stamp makes readFully throw, and the catch turns that into null.
        val text = String(backupFile(app).readFully()).trim()
        val parts = text.split('|')
        // um carimbo corrompido ou feito em outro aparelho não casa com o nosso
        // hash e é ignorado.
        if (fp != null && parts.size == 3 && VALID.matches(parts[0])
            && hashEquals(fp, parts[1]) && TOKEN_RE.matches(parts[2])
        ) parts[0] to parts[2] else null
    } catch (_: Exception) {
        null
    }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte.
     */
    private fun hashEquals(a: String, b: String) =
        MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    private fun writeRestore(app: Context, id: String, token: String) {
        val fp = backupFingerprint(app) ?: return
        if (!VALID.matches(id) || !TOKEN_RE.matches(token)) return
        val bytes = "$id|$fp|$token".toByteArray()
        val atomic = backupFile(app)
        // If the stamp already holds the same bytes, the write and the dataChanged call are
        // skipped.
        if (runCatching { atomic.readFully() }.getOrNull()
                ?.let { MessageDigest.isEqual(it, bytes) } == true
        ) return
        val out = atomic.startWrite()
        try {
            out.write(bytes)
            atomic.finishWrite(out)
            // avisa o Backup Manager que o carimbo mudou.
            runCatching { BackupManager(app).dataChanged() }
        } catch (e: Exception) {
            // failWrite discards the partial write, so the previous stamp stays intact.
            atomic.failWrite(out)
            throw e
        }
    }

    /** ID estável deste aparelho; cria e persiste um novo se ainda não houver. */
    fun getOrCreate(context: Context): String = synchronized(lock) {
        val app = context.applicationContext
        val file = AtomicFile(File(app.noBackupFilesDir, FILE_NAME))
        var id = ""
        try { id = String(file.readFully()).trim() } catch (_: Exception) {}
        if (VALID.matches(id)) {
            // The token file is read directly instead of calling provisionToken, which itself
            // calls getOrCreate.
            val tokenFile = AtomicFile(File(app.noBackupFilesDir, TOKEN_FILE))
            var token = ""
            try { token = String(tokenFile.readFully()).trim() } catch (_: Exception) {}
            // The stamp is refreshed only when a valid token already exists; no token is created
            // here.
            if (TOKEN_RE.matches(token)) runCatching { writeRestore(app, id, token) }
            return id
        }
        // Sem ID gravado: usa o do carimbo de restauração deste aparelho, senão o
        // derivado do ANDROID_ID, senão um UUID aleatório, e grava o resultado.
        val restored = readRestore(app)?.first
        val fresh = restored ?: stableId(context)
            ?: ("ORB-" + UUID.randomUUID().toString().uppercase())
        if (fresh != id) AtomicFile(File(app.noBackupFilesDir, FILE_NAME)).run {
            val out = startWrite()
            try {
                out.write(fresh.toByteArray())
                finishWrite(out)
            } catch (e: Exception) {
                failWrite(out)
                throw e
            }
        }
        return fresh
    }

    /**
     * ANDROID_ID → ID `ORB-<UUID>`: SHA-256 de um marcador de versão, do pacote
     * e do ANDROID_ID, com os bits de versão/variante de um UUID v5.
     */
    internal fun stableId(context: Context): String? = try {
        val raw = Settings.Secure.getString(
            context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID
        )?.lowercase().orEmpty()
        // ANDROID_ID ausente, malformado ou igual ao valor fixo conhecido é
        // tratado como inexistente.
        if (!Regex("[a-f0-9]{16}").matches(raw) || raw == "9774d56d682e549c") null
        else {
            val material = "orbita-stable-id-v1:${context.applicationContext.packageName}:$raw"
            // The 32-byte digest is cut to its first 16 bytes, the size of a UUID.
            val h = MessageDigest.getInstance("SHA-256").digest(material.toByteArray())
                .copyOf(16)
            // This keeps the low nibble and sets the version to 5, e.g. 0xA3 becomes 0x53.
            h[6] = ((h[6].toInt() and 0x0f) or 0x50).toByte()
            // This keeps the low 6 bits and sets the variant to 10, e.g. 0xFF becomes 0xBF.
            h[8] = ((h[8].toInt() and 0x3f) or 0x80).toByte()
            val hex = h.joinToString("") { "%02x".format(it.toInt() and 0xff) }
            "ORB-" + ("${hex.substring(0, 8)}-${hex.substring(8, 12)}-" +
                "${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20, 32)}")
                .uppercase()
        }
    } catch (_: Exception) { null }

    /** MAC virtual derivado do ID deste aparelho. */
    fun virtualMac(context: Context): String {
        val h = MessageDigest.getInstance("SHA-256")
            .digest("orbita-virtual-mac-v1:${getOrCreate(context)}".toByteArray())
        // A first octet of 0x02 marks the address as locally administered and unicast. Five digest
        // bytes follow, giving six octets in total.
        return listOf(0x02).plus(h.take(5).map { it.toInt() and 0xff })
            .joinToString(":") { "%02X".format(Locale.ROOT, it) }
    }

    /**
     * Migra o ID gravado para o ID derivado do ANDROID_ID: envia ao portal os
     * dois IDs, seus MACs virtuais e o token de provisão e, com resposta 2xx,
     * grava o novo ID. Retorna true se já estava migrado ou se a migração deu certo.
     */
    fun migrateRegisteredIdentity(context: Context): Boolean = synchronized(lock) {
        val app = context.applicationContext
        val oldId = getOrCreate(app)
        val newId = stableId(app) ?: return false
        if (oldId == newId) return true
        // The token is taken before the request so the portal can tie the old ID to it.
        val oldToken = provisionToken(app) // não cria identidade nova entre os IDs
        val body = JSONObject()
            .put("old_device_id", oldId)
            .put("old_virtual_mac", macFor(oldId))
            .put("old_provision_token", oldToken)
            .put("device_id", newId)
            .put("virtual_mac", macFor(newId))
            .toString().toByteArray(StandardCharsets.UTF_8)
        var c: HttpURLConnection? = null
        return try {
            c = (URL(
                "https://portal.example/api/v1/device/migrate"
            ).openConnection() as HttpURLConnection).apply {
                // Redirects are not followed, so a 3xx response counts as failure and the old ID
                // stays in place.
                requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
                connectTimeout = 4000; readTimeout = 4000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                // The body is already encoded, so its byte count is sent as the fixed
                // Content-Length.
                setFixedLengthStreamingMode(body.size)
            }
            c.outputStream.use { it.write(body) }
            // Only a 2xx response replaces the stored ID. Any other outcome returns false and
            // leaves both files unchanged.
            if (c.responseCode in 200..299) {
                val atomic = AtomicFile(File(app.noBackupFilesDir, FILE_NAME))
                val out = atomic.startWrite()
                try { out.write(newId.toByteArray()); atomic.finishWrite(out) }
                catch (e: Exception) { atomic.failWrite(out); throw e }
                // The token file is not touched, so the stamp pairs the new ID with the same
                // token.
                runCatching { writeRestore(app, newId, oldToken) }
                true
            } else false
        } catch (_: Exception) { false } finally { c?.disconnect() }
    }

    private fun macFor(id: String): String {
        val h = MessageDigest.getInstance("SHA-256")
            .digest("orbita-virtual-mac-v1:$id".toByteArray())
        return listOf(0x02).plus(h.take(5).map { it.toInt() and 0xff })
            .joinToString(":") { "%02X".format(Locale.ROOT, it) }
    }

    private const val TOKEN_FILE = "orbita_provision_token_v1.txt"

    /** Segredo de provisão gerado no aparelho e persistido em `noBackupFilesDir`. */
    fun provisionToken(context: Context): String = synchronized(lock) {
        val app = context.applicationContext
        val file = AtomicFile(File(app.noBackupFilesDir, TOKEN_FILE))
        // A missing or unreadable file yields "", which fails TOKEN_RE.
        val stored = runCatching { String(file.readFully()).trim() }.getOrDefault("")
        var token = stored
        // The ID is resolved first, so a restored token is reused only when its stamp belongs to
        // the current ID.
        val id = getOrCreate(app)
        if (!TOKEN_RE.matches(token)) {
            // Sem token local válido: reaproveita o do carimbo de restauração
            // quando o ID restaurado bate; senão gera um novo aleatório.
            token = readRestore(app)
                ?.takeIf { it.first == id }
                ?.second
                ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
                    .joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
        }
        // The token file is rewritten only when the token was restored or newly generated.
        if (token != stored) {
            val out = file.startWrite()
            try { out.write(token.toByteArray()); file.finishWrite(out) }
            catch (e: Exception) { file.failWrite(out); throw e }
        }
        // regrava o carimbo de restauração com o token atual.
        runCatching { writeRestore(app, id, token) }
        token
    }

    /** Forma curta ORB-XXXXXXXX…XXXXXXXX (ou o ID inteiro se não for um ORB- longo). */
    fun abbreviate(id: String): String =
        if (id.startsWith("ORB-") && id.length > 24) {
            "${id.take(12)}…${id.takeLast(8)}"
        } else {
            id
        }
}
