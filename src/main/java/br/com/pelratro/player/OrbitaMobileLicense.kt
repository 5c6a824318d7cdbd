/*
 * Decides whether this installation may use the mobile list, backed by a panel license check and a
 * local access cache. The public entry points `cached` and `check` both run under one lock.
 * `cached` consults only the stored lease. `check` picks between that lease, with a one-minute or
 * 24-hour window, and a live `refresh`. `refresh` posts the device identity to the panel, may
 * announce the install once and re-query, then writes or clears the cache from the answer.
 * `recentlyValidated` hands the stored entry to the lease rules together with wall-clock time,
 * elapsed realtime and boot count.
 */
package br.com.pelratro.player

import android.content.Context
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object OrbitaMobileLicense {
    /**
     * Result shown to callers; `expiresAtMillis` stays 0 when no lease expiry is known, as in
     * every denial.
     */
    data class Status(
        val allowed: Boolean,
        val message: String,
        val expiresAtMillis: Long = 0L,
    )

    private const val LEGACY_PREF = "orbita_mobile_annual_license_v1"
    /**
     * One minute: inside this window a validated lease skips the network when `check` runs online.
     */
    private const val FRESH_MILLIS = 60_000L
    /**
     * 86,400,000 ms, the 24-hour window for trusting a stored lease without a fresh answer.
     */
    private const val MAX_OFFLINE_MILLIS = 24L * 60L * 60L * 1000L
    /**
     * 8,192-byte cap enforced by `readBounded`.
     */
    private const val RESPONSE_LIMIT = 8 * 1024
    /**
     * Serializes `cached` and `check`, so lease reads, cache writes and `lastAutoAnnounceElapsed`
     * updates inside `refresh` never interleave.
     */
    private val lock = Any()

    /**
     * Empties the older preferences file after every definitive panel answer, so only the current
     * cache holds access state.
     */
    private fun forgetLegacy(context: Context) {
        context.applicationContext.getSharedPreferences(LEGACY_PREF, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    /**
     * Makes no network call and grants access only from a lease validated within the last 24
     * hours.
     */
    fun cached(context: Context): Status = synchronized(lock) {
        val app = context.applicationContext
        recentlyValidated(app, MAX_OFFLINE_MILLIS) ?: Status(false, "Conecte à internet para validar o vínculo com a lista.")
    }

    fun check(context: Context): Status = synchronized(lock) {
        val app = context.applicationContext
        // Offline, the full 24-hour window applies. Online, a lease under one minute old
        // short-circuits the request.
        if (!OrbitaOfflineAccess.hasInternet(app)) {
            recentlyValidated(app, MAX_OFFLINE_MILLIS)
                ?: Status(false, "Conecte à internet para validar o acesso à lista.")
        } else {
            // `refresh` returns null only when it throws. That case falls back to the 24-hour
            // lease. A non-null denial from the panel is returned as is and skips the cache.
            recentlyValidated(app, FRESH_MILLIS)
                ?: (refresh(app) ?: recentlyValidated(app, MAX_OFFLINE_MILLIS)
                ?: Status(false, "Sem resposta do painel. Verifique sua conexão."))
        }
    }

    // Momento (elapsedRealtime) do último cadastro automático; mantido só em memória.
    private var lastAutoAnnounceElapsed = -1L

    /**
     * Each early `return` yields a definitive Status. The catch turns any exception into null for
     * the caller's fallback.
     */
    private fun refresh(app: Context): Status? { return try {
        val virtualMac = DeviceIdentity.virtualMac(app)
        val deviceId = DeviceIdentity.getOrCreate(app)
        val token = DeviceIdentity.provisionToken(app)
        // Serialized once; each post re-parses these bytes into a fresh JSONObject with identical
        // fields.
        val payload = JSONObject()
            .put("device_id", deviceId)
            .put("virtual_mac", virtualMac)
            .put("provision_token", token)
            .toString().toByteArray(Charsets.UTF_8)
        var status = OrbitaPanelTransport.post("license/status", JSONObject(payload.toString(Charsets.UTF_8)))
        var data = status.json
        // Bloqueio explícito do painel invalida o cache local.
        if (OrbitaPanelAccessRules.explicitDenial(status.status)) {
            OrbitaMobileAccessCache.clear(app)
        }
        // Cadastro automático com intervalo mínimo; se as regras pedirem, o
        // status é consultado de novo antes do resultado.
        if (InstallRegistrationRules.shouldAnnounce(status.status)) {
            val elapsedNow = SystemClock.elapsedRealtime()
            // The starting value of -1 is handed to the rules as "never announced". The timestamp
            // is recorded before the post, so a failed announce still counts toward the interval.
            if (InstallRegistrationRules.announceDue(lastAutoAnnounceElapsed, elapsedNow)) {
                lastAutoAnnounceElapsed = elapsedNow
                val announceStatus = try {
                    OrbitaPanelTransport.post("device/announce-mobile", JSONObject(payload.toString(Charsets.UTF_8))).status
                } catch (_: Throwable) {
                    0
                }
                if (InstallRegistrationRules.shouldRecheck(announceStatus)) {
                    status = OrbitaPanelTransport.post("license/status", JSONObject(payload.toString(Charsets.UTF_8)))
                    data = status.json
                }
            }
        }
        // Checks run in order: explicit denial, then 404, then failures the rules mark as
        // temporary, then a generic message.
        if (status.status !in 200..299) {
            if (OrbitaPanelAccessRules.explicitDenial(status.status)) {
                // Revogação remota remove a possibilidade de uso offline.
                OrbitaMobileAccessCache.clear(app)
                return Status(
                    allowed = false,
                    message = "Não foi possível reconhecer o vínculo desta instalação. Restaure o backup ou conecte novamente sua lista com as credenciais existentes; não precisa de aprovação manual no painel.",
                )
            }
            if (status.status == 404) {
                return Status(
                    allowed = false,
                    message = "Serviço de acesso indisponível. Atualize o painel.",
                )
            }
            if (OrbitaPanelAccessRules.allowTemporaryCache(status.status)) {
                // Falha temporária do painel: vale o cache de até 24h.
                return recentlyValidated(app, MAX_OFFLINE_MILLIS)
                    ?: Status(false, "Não foi possível consultar o vínculo da lista. Tente novamente.")
            }
            return Status(false, "Não foi possível consultar o vínculo da lista. Tente novamente.")
        }
        // A 2xx reply without a parsed body is treated as a denial and wipes the lease.
        if (data == null) {
            OrbitaMobileAccessCache.clear(app)
            return Status(false, "Resposta de licença inválida.")
        }
        val active = data.optBoolean("active", false)
        val serverMac = data.optString("mac", "")
        val type = data.optString("license_type", "")
        // All four must hold. For example, `ok` true, `active` true and type `mobile_free` but a
        // different `mac` still denies and clears the cache below.
        val allowed = data.optBoolean("ok", false) &&
            active &&
            type == "mobile_free" &&
            serverMac == virtualMac
        if (allowed) {
            val now = System.currentTimeMillis()
            // The lease always ends 24 hours after this local check, whatever the server reports.
            val expiresAt = now + 24L * 60L * 60L * 1000L
            // The returned flag only changes the wording. Access is granted even if the write
            // fails.
            val stored = OrbitaMobileAccessCache.write(app, virtualMac, expiresAt)
            forgetLegacy(app)
            return Status(
                true,
                if (stored) {
                    "Celular autorizado · sem ativação anual."
                } else {
                    "Celular autorizado; valide novamente quando voltar à internet."
                },
                expiresAt,
            )
        }
        OrbitaMobileAccessCache.clear(app)
        forgetLegacy(app)
        Status(false, "Nenhuma playlist ativa vinculada a este aparelho. Entre com seu código ou sincronize a lista do painel.")
    } catch (_: Exception) {
        null
    } }

    private fun recentlyValidated(app: Context, ttl: Long): Status? {
        // Returns null when there is no entry or the rules reject it. The stored MAC must match
        // the current virtual MAC.
        val current = DeviceIdentity.virtualMac(app)
        val entry = OrbitaMobileAccessCache.read(app) ?: return null
        val nowMillis = System.currentTimeMillis()
        val elapsedNowMillis = SystemClock.elapsedRealtime()
        val bootCount = OrbitaMobileAccessCache.bootCount(app)
        val valid = AnnualLicenseLeaseRules.valid(
            matchingMac = current == entry.mac,
            checked = entry.checked,
            expiry = entry.expires,
            storedElapsed = entry.elapsed,
            storedBoot = entry.boot,
            currentBoot = bootCount,
            now = nowMillis,
            elapsedNow = elapsedNowMillis,
            ttl = ttl,
        )
        if (!valid) return null
        return Status(true, "Aparelho autorizado para a lista.", entry.expires)
    }

    private fun readBounded(connection: HttpURLConnection): String {
        // Reads in 2 KiB chunks and throws as soon as the running total would pass 8,192 bytes. A
        // 8,192-byte body passes; 8,193 fails on the chunk that crosses the limit.
        connection.inputStream.use { input ->
            val output = ByteArrayOutputStream(2 * 1024)
            val buffer = ByteArray(2 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                if (output.size() + read > RESPONSE_LIMIT) throw IOException("Resposta excessiva")
                output.write(buffer, 0, read)
            }
            return output.toByteArray().toString(Charsets.UTF_8)
        }
    }

    /**
     * Sends the payload with a fixed length and refuses redirects. The body is parsed only for 2xx
     * codes, so other codes pair with null. `disconnect` runs even when writing or parsing throws.
     */
    private fun queryStatus(payload: ByteArray): Pair<Int, JSONObject?> {
        val url = URL("https://panel.example/api/v1/license/status")
        require(url.protocol.equals("https", ignoreCase = true)) { "Painel de licenca sem HTTPS" }

        val connection = url.openConnection() as HttpsURLConnection

        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 4000
        connection.readTimeout = 5000
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-store")
        connection.setFixedLengthStreamingMode(payload.size)
        return try {
            connection.outputStream.use { it.write(payload) }
            val code = connection.responseCode
            val json = if (code in 200..299) JSONObject(readBounded(connection)) else null
            code to json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Uses the same connection setup as `queryStatus` but returns only the response code and never
     * reads the body.
     */
    private fun announceForLicense(payload: ByteArray): Int {
        val url = URL("https://panel.example/api/v1/device/announce-mobile")
        require(url.protocol.equals("https", ignoreCase = true))

        val connection = url.openConnection() as HttpsURLConnection

        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 4000
        connection.readTimeout = 5000
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-store")
        connection.setFixedLengthStreamingMode(payload.size)
        return try {
            connection.outputStream.use { it.write(payload) }
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
