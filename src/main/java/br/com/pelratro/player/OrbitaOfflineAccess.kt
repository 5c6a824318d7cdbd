/*
 * Decides whether playback may proceed, and whether downloaded content may play offline, by tying
 * access to the playlist source that is active now. Each source becomes a SHA-256 fingerprint.
 * online() asks the XC portal for the account expiry and, when the account is active, saves an
 * AES-GCM-encrypted JSON lease in private shared preferences. cached() decrypts that lease, checks
 * it against wall-clock time, elapsed realtime and boot count, then writes the latest seen time
 * back. forPlayback() first checks the user license, then picks a path based on connectivity and
 * the offline flag.
 */
package br.com.pelratro.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.activity.ComponentActivity
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Autorização segura para conteúdo baixado pela lista/portal IPTV ativo.
 *
 * Quando a origem for M3U, a permissão offline só pode ser aprovada se o player
 * receber uma validade verificável.
 */
internal object OrbitaOfflineAccess {
    /**
     * STORE is the private preferences file and FIELD the one key holding the Base64 lease. store,
     * saveObservedTime and read all use this same pair, so there is only ever one lease.
     */
    private const val STORE = "orbita_offline_access_aes_v1"
    private const val FIELD = "signed_local_lease"
    /**
     * The Keystore alias for the lease key. If the key is replaced, old blobs fail GCM
     * authentication, and read returns null until online stores a new lease.
     */
    private const val KEY_ALIAS = "orbita_offline_lease_v1"
    private const val MAX_OFFLINE_MS = 24L * 60L * 60L * 1_000L

    /**
     * expirationMs and sourceFingerprint are set only by the successful returns of cached and
     * online. Every other result keeps 0 and an empty string.
     */
    data class Decision(
        override val allowed: Boolean,
        val reason: String,
        val expirationMs: Long = 0L,
        val sourceFingerprint: String = ""
    ) : OrbitaSessionContract.ProfileAccess

    /**
     * portal is null when the source is neither the local XC marker nor an http(s) get.php URL
     * with credentials.
     */
    private data class Source(
        val fingerprint: String,
        val portal: XcPortal?
    )

    /**
     * A network that is connected but not validated, such as a captive portal, counts as no
     * internet here.
     */
    fun hasInternet(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun source(context: Context): Source? {
        var raw = M3uStorage(context).use { it.summary().source }
        if (raw.isBlank()) return null
        // The local marker takes its credentials from XcVault. Any other value must be an http(s)
        // URL ending in get.php that carries both username and password query parameters;
        // otherwise portal stays null.
        val portal = if (raw == "xc://local") {
            XcVault.read(context)
        } else {
            runCatching {
                val uri = Uri.parse(raw)
                if (uri.scheme !in listOf("http", "https")) return@runCatching null
                val username = uri.getQueryParameter("username")
                val password = uri.getQueryParameter("password")
                if (!uri.path.orEmpty().endsWith("/get.php", ignoreCase = true) || username == null || password == null) {
                    return@runCatching null
                }
                val path = uri.path.orEmpty().substringBeforeLast('/')
                XcPortal(uri.buildUpon().encodedPath(path).clearQuery().fragment(null).build().toString(), username, password)
            }.getOrNull()
        }
        // For the local marker, the fingerprint hashes portal.apiUrl(), so different stored
        // credentials give different fingerprints. An empty vault yields no source. For URLs, the
        // whole raw string, query included, is hashed.
        if (raw == "xc://local") raw = portal?.apiUrl() ?: return null
        // The result is 64 lowercase hex characters, the form compared against stored tags and
        // lease payloads.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        return Source(fingerprint, portal)
    }

    /**
     * A stored tag must equal the current fingerprint exactly. Only untagged media falls back to
     * URL matching, and that needs an XC portal.
     */
    fun belongsToCurrentSource(context: Context, storedTag: String?, mediaUrl: String): Boolean {
        val source = source(context) ?: return false
        if (!storedTag.isNullOrBlank()) return storedTag == source.fingerprint
        val portal = source.portal ?: return false
        return runCatching {
            val root = Uri.parse(XcPortal.portalRoot(portal.address))
            val media = Uri.parse(mediaUrl)
            if (!media.scheme.equals(root.scheme, true) || !media.host.equals(root.host, true) ||
                media.port != root.port) return@runCatching false
            val rootSegments = root.pathSegments
            val segments = media.pathSegments
            // If media has fewer segments than the root, take returns a shorter list, and the
            // comparison fails.
            if (segments.take(rootSegments.size) != rootSegments) return@runCatching false
            val tail = segments.drop(rootSegments.size)
            // Example: root path /p and media /p/movie/u/pw/12.mp4 leave the tail [movie, u, pw,
            // 12.mp4]. The first window matches, so the media belongs to the source. Credentials
            // given as query parameters also match.
            tail.windowed(3).any {
                it[0] in listOf("movie", "series") &&
                    it[1] == portal.username && it[2] == portal.password
            } || media.getQueryParameter("username") == portal.username &&
                media.getQueryParameter("password") == portal.password
        }.getOrDefault(false)
    }

    /**
     * Reuses the keystore key if one exists; otherwise it creates an AES key limited to GCM with
     * no padding. Because randomized encryption is required, encrypt inits pass no IV and read the
     * cipher-generated one from cipher.iv.
     */
    private fun secret(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * -1 means the boot count is unknown. cached then falls back to comparing elapsed realtime.
     */
    private fun bootCount(context: Context): Int = runCatching {
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    }.getOrDefault(-1)

    private fun store(context: Context, fingerprint: String, expirationMs: Long) {
        val now = System.currentTimeMillis()
        // checked and last_seen start equal. elapsed anchors the monotonic clock, and boot lets a
        // later read detect a restart.
        val payload = JSONObject()
            .put("source", fingerprint)
            .put("exp", expirationMs)
            .put("checked", now)
            .put("elapsed", SystemClock.elapsedRealtime())
            .put("last_seen", now)
            .put("boot", bootCount(context))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret())
        val encrypted = cipher.doFinal(payload.toString().toByteArray(Charsets.UTF_8))
        // The blob is the IV followed by the ciphertext and its 16-byte tag. read expects the
        // first 12 bytes to be the IV.
        val blob = cipher.iv + encrypted
        // commit is synchronous. A false result throws IllegalStateException, which online turns
        // into a refusal.
        check(context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
            .putString(FIELD, Base64.encodeToString(blob, Base64.NO_WRAP)).commit()) {
            "Falha ao gravar licença offline"
        }
    }

    /**
     * Rewrites the lease read by cached with a fresh IV. After a reboot the old elapsed value is
     * meaningless, so the boot count and elapsed anchor are replaced. Returns false on any
     * exception or failed commit.
     */
    private fun saveObservedTime(
        context: Context,
        payload: JSONObject,
        now: Long,
        rebooted: Boolean,
        elapsed: Long
    ): Boolean = runCatching {
        payload.put("last_seen", now)
        if (rebooted) payload.put("boot", bootCount(context)).put("elapsed", elapsed)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret())
        val encrypted = cipher.doFinal(payload.toString().toByteArray(Charsets.UTF_8))
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
            .putString(FIELD, Base64.encodeToString(cipher.iv + encrypted, Base64.NO_WRAP)).commit()
    }.getOrDefault(false)

    private fun read(context: Context): JSONObject? = runCatching {
        val raw = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(FIELD, null) ?: return null
        val blob = Base64.decode(raw, Base64.NO_WRAP)
        // 28 bytes is the 12-byte IV plus the 16-byte tag, so at least one byte of plaintext must
        // be present.
        require(blob.size > 28)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Tampered data or a different key makes doFinal throw, and runCatching turns that into
        // null.
        cipher.init(Cipher.DECRYPT_MODE, secret(), GCMParameterSpec(128, blob.copyOfRange(0, 12)))
        JSONObject(String(cipher.doFinal(blob.copyOfRange(12, blob.size)), Charsets.UTF_8))
    }.getOrNull()

    fun cached(context: Context): Decision {
        val user = OrbitaMobileLicense.cached(context)
        if (!user.allowed) return Decision(false, user.message)
        val source = source(context) ?: return Decision(false, "Configure uma lista com validade verificável.")
        val payload = read(context)
            ?: return Decision(false, "Conecte à internet para validar a lista antes de assistir offline.")
        val now = System.currentTimeMillis()
        val lastVerified = payload.optLong("checked", 0L)
        val verifiedElapsed = payload.optLong("elapsed", -1L)
        val expiresAt = payload.optLong("exp", 0L)
        // Payloads without last_seen fall back to the verification time.
        val lastSeen = payload.optLong("last_seen", lastVerified)
        val elapsed = SystemClock.elapsedRealtime()
        val storedBoot = payload.optInt("boot", -1)
        val currentBoot = bootCount(context)
        // When both boot counts are known they decide; for example, 5 stored against 6 now means
        // rebooted. Otherwise elapsed realtime running backwards (1000 now against 50000 stored)
        // means a restart.
        val rebooted = if (storedBoot >= 0 && currentBoot >= 0) storedBoot != currentBoot else elapsed < verifiedElapsed

        val valid = OfflineSecurityRules.leaseValid(
            sourceMatches = payload.optString("source") == source.fingerprint,
            checked = lastVerified,
            lastSeen = lastSeen,
            savedElapsed = verifiedElapsed,
            now = now,
            currentElapsed = elapsed,
            serverExpiry = expiresAt,
            sameBoot = !rebooted
        )
        if (!valid) return Decision(
            false,
            "A licença offline venceu, o relógio mudou ou a lista foi alterada. Reconecte."
        )
        // Saving the newest seen time lets the next check compare against it. If the write fails,
        // the decision is a refusal.
        if (!saveObservedTime(context, payload, now, rebooted, elapsed)) {
            return Decision(false, "Não foi possível atualizar a validação segura.")
        }
        return Decision(true, "Lista válida para reprodução offline.", expiresAt, source.fingerprint)
    }

    fun online(context: Context): Decision {
        val user = OrbitaMobileLicense.check(context)
        if (!user.allowed) return Decision(false, user.message)
        // Checks run in order: online user license, connectivity, active source, then an XC
        // portal, since plain M3U gives no expiry.
        if (!hasInternet(context)) return Decision(false, "Sem internet para consultar o vencimento da lista.")
        val source = source(context) ?: return Decision(false, "Nenhuma lista ativa foi encontrada.")
        val portal = source.portal ?: return Decision(
            false,
            "A lista M3U não informa validade verificável. Use XC/M3U Xtream ou integre uma API de validade."
        )
        val account = runCatching { XcClient.accountSummary(portal) }
            .getOrElse { return Decision(false, "Não foi possível confirmar o estado da lista no servidor.") }
        // Limited so the conversion to milliseconds cannot overflow.
        val portalExpiry = account.expiryEpochSeconds
            ?.coerceAtMost(9_223_372_036_854_775L)
            ?.times(1_000L)
            ?: 0L
        // A missing expiry becomes 0 and so always fails. The status must be exactly "Ativa".
        val active = account.authorized && account.status == "Ativa" && portalExpiry > System.currentTimeMillis()
        if (!active) return Decision(false, "Lista vencida, suspensa ou sem vencimento informado pelo servidor.")
        // A lease is saved only for an active account. Keystore or commit failures become a
        // refusal.
        return runCatching {
            store(context, source.fingerprint, portalExpiry)
            Decision(true, "Lista ativa até ${account.expiry}.", portalExpiry, source.fingerprint)
        }.getOrElse { Decision(false, "Não foi possível guardar a validação segura neste aparelho.") }
    }

    fun forPlayback(context: Context, offline: Boolean): Decision {
        val user = OrbitaMobileLicense.check(context)
        if (!user.allowed) return Decision(false, user.message)
        // With internet, an offline request renews the lease through online, which checks the user
        // license again. Without internet, it relies on the cached lease.
        if (offline) return if (hasInternet(context)) online(context) else cached(context)
        if (!hasInternet(context)) return Decision(false, "Sem internet. Use a aba Downloads para assistir offline.")
        val source = source(context) ?: return Decision(false, "Configure sua lista antes de reproduzir.")
        // For streaming, plain M3U and portal lookup errors are allowed, and the origin decides.
        // Only a summary that XcStreamingGate rejects denies playback.
        val portal = source.portal ?: return Decision(true, "A origem M3U validará a transmissão.")
        val account = runCatching { XcClient.accountSummary(portal) }.getOrElse {
            return Decision(true, "A origem XC validará a transmissão.")
        }
        // The gate receives the current time in seconds, not milliseconds.
        return if (XcStreamingGate.canStream(account, System.currentTimeMillis() / 1000L)) {
            Decision(true, "Playlist cadastrada; a origem XC validará a transmissão.")
        } else {
            Decision(false, "A origem XC recusou ou venceu a playlist.")
        }
    }

    /** The downloads page's poll: the cached lease only, never the network. */
    suspend fun decision(activity: ComponentActivity): Decision = CachedAccessLoader(activity).load()
}
