/*
 * Pairs this device with a management panel and fetches its subscription status by posting small
 * JSON requests through one shared POST helper. pair cleans up the address and code, refuses a
 * second binding, trades the code and device id for a device token, saves it, and then calls
 * status. status reads the saved binding, sends the device id and token, and maps the reply into
 * an OrbitaManagementStatus. Failures inside the request are reported as OrbitaManagementException
 * with a Portuguese message, and statusOrNull turns any failure into null.
 */
package br.com.pelratro.player

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

object OrbitaManagementClient {
    private fun post(baseUrl: String, action: String, request: JSONObject): JSONObject {
        // The address must already be in normalized form. This check runs outside the try, so a
        // mismatch throws IllegalArgumentException, not the panel exception.
        require(ManagementAddressRules.normalize(baseUrl) == baseUrl)
        val endpoint = URL("$baseUrl/api/v1/management/$action")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 12_000
            // With redirects turned off, a 3xx reply falls into the non-2xx branch and shows up as
            // an HTTP error.
            instanceFollowRedirects = false; doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "OrbitaPlayer/0.9.0")
        }
        try {
            // The request body must stay under 4096 UTF-8 bytes. A larger body fails this require,
            // which is caught below and reported as a connection error.
            val bytes = request.toString().toByteArray(Charsets.UTF_8); require(bytes.size < 4096)
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            if (status !in 200..299) {
                val message = when (status) {
                    403 -> "Vínculo recusado ou inválido no painel."
                    409 -> "Este aparelho já está vinculado a um cliente."
                    429 -> "Muitas tentativas. Aguarde alguns minutos."
                    else -> "Não foi possível consultar o painel (HTTP $status)."
                }
                throw OrbitaManagementException(message)
            }
            val text = connection.inputStream.use { input ->
                val out = ByteArrayOutputStream(); val buffer = ByteArray(4096)
                // The body is read in 4096-byte chunks and abandoned once the total would pass
                // 32,000 bytes. For example, with 30,000 bytes already read, a full 4096-byte
                // chunk makes 34,096 and throws.
                while (true) { val read = input.read(buffer); if (read < 0) break; if (out.size() + read > 32_000) throw OrbitaManagementException("Resposta inválida do painel."); out.write(buffer, 0, read) }
                String(out.toByteArray(), Charsets.UTF_8)
            }
            // A body that is not JSON throws here, and that is reported as the generic connection
            // error.
            return JSONObject(text)
        } catch (exception: OrbitaManagementException) {
            // This is rethrown as is, so the specific status messages are not replaced by the
            // generic one.
            throw exception
        } catch (_: Exception) {
            throw OrbitaManagementException("Não foi possível conectar. Verifique HTTPS e internet.")
        } finally { connection.disconnect() }
    }

    fun pair(context: Context, baseInput: String, codeInput: String): OrbitaManagementStatus {
        val base = ManagementAddressRules.normalize(baseInput)
            ?: throw OrbitaManagementException("Informe o endereço HTTPS do painel, sem /api/v1.")
        // The code is trimmed and uppercased before validation, so " ab12 " is checked as "AB12".
        val code = codeInput.trim().uppercase(Locale.ROOT)
        if (!ManagementAddressRules.validPairCode(code)) throw OrbitaManagementException("Chave de gestão inválida.")
        // Only one binding is kept, so the user must unlink before pairing again.
        if (OrbitaManagementStore.isLinked(context)) throw OrbitaManagementException("Este dispositivo já possui vínculo. Desvincule antes de criar outro.")
        val request = JSONObject().put("pairing_code", code).put("device_id", DeviceIdentity.getOrCreate(context))
        val token = post(base, "pair", request).optString("device_token")
        // A missing token comes back as an empty string, whose length of 0 fails this range check.
        if (token.length !in 30..200) throw OrbitaManagementException("O painel não retornou um token válido.")
        OrbitaManagementStore.save(context, base, token)
        // The binding has already been saved at this point, so it stays stored even if this status
        // call fails.
        return status(context)
    }

    fun status(context: Context): OrbitaManagementStatus {
        val binding = OrbitaManagementStore.read(context) ?: throw OrbitaManagementException("Nenhum dispositivo vinculado ao painel.")
        val request = JSONObject().put("device_id", DeviceIdentity.getOrCreate(context)).put("device_token", binding.token)
        val response = post(binding.baseUrl, "status", request)
        // A missing active flag becomes false, a negative expiry is raised to 0, and label and
        // notice are cut to 100 and 500 characters.
        return OrbitaManagementStatus(
            active = response.optBoolean("active", false),
            label = response.optString("label").take(100),
            expirySeconds = response.optLong("subscription_expires", 0L).coerceAtLeast(0),
            notice = response.optString("notice").take(500)
        )
    }

    fun statusOrNull(context: Context): OrbitaManagementStatus? = try { status(context) } catch (_: Exception) { null }
}
