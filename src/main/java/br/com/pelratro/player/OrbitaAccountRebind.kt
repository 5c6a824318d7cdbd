/*
 * Rebinds the installation to a panel account. It validates the input locally, posts the email and
 * password with the device identifiers, and turns the HTTP status into Success or a Failure that
 * carries a Portuguese message for the user.
 */
package br.com.pelratro.player

import android.content.Context
import android.util.Patterns
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Recuperação de instalação via conta do painel.
 *
 * A senha é enviada ao servidor para validação, mas não é logada,
 * persistida ou colocada em mensagem de erro.
 */
internal object OrbitaAccountRebind {

    sealed class Result {
        data object Success : Result()
        data class Failure(val message: String) : Result()
    }

    fun recover(context: Context, email: String, password: String): Result {
        val appContext = context.applicationContext
        val cleanEmail = email.trim()
        // The email is trimmed before it is matched, and the password must be 6 to 128 characters
        // inclusive; a failure here returns before any network work.
        if (!Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches() || password.length !in 6..128) {
            return Result.Failure("Informe seu e-mail e senha da conta ÓRBITA.")
        }

        // Errors while building the payload or opening the connection return the same connection
        // message as errors during the request.
        val (body, connection) = try {
            val payload = JSONObject()
                .put("device_id", DeviceIdentity.getOrCreate(appContext))
                .put("virtual_mac", DeviceIdentity.virtualMac(appContext))
                .put("provision_token", DeviceIdentity.provisionToken(appContext))
                .put("email", cleanEmail.lowercase(Locale.ROOT))
                .put("password", password)
                .toString().toByteArray(Charsets.UTF_8)

            val c = (URL("https://panel.example/api/v1/device/rebind-account").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // Redirects are not followed, so any 3xx response falls through to the generic
                // failure.
                instanceFollowRedirects = false
                connectTimeout = 8000
                readTimeout = 10000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Cache-Control", "no-store")
                // The fixed length must equal the bytes written; payload is already UTF-8 bytes,
                // so its size is exact.
                setFixedLengthStreamingMode(payload.size)
            }
            Pair(payload, c)
        } catch (_: Exception) {
            return Result.Failure("Falha de conexão segura. Verifique sua internet e tente novamente.")
        }

        return try {
            connection.outputStream.use { it.write(body) }
            // Reading responseCode sends the request and waits for the status, and it may throw;
            // that exception is turned into the connection message.
            val status = connection.responseCode
            when {
                status == 200 -> Result.Success
                status == 403 -> Result.Failure(
                    "Conta sem playlist vinculada a este MAC, ou sem prova de titularidade. " +
                        "Confira sua conta ou use outra forma de recuperação."
                )
                status == 429 -> Result.Failure("Muitas tentativas. Aguarde alguns minutos.")
                status == 404 -> Result.Failure("Atualize o painel ÓRBITA antes de recuperar o acesso.")
                // Every 5xx status maps to one retry message; 403, 429 and 404 each get their own
                // text.
                status in 500..599 -> Result.Failure("Painel temporariamente indisponível. Tente novamente.")
                else -> Result.Failure("Não foi possível recuperar a instalação. Confira seus dados.")
            }
        } catch (_: Exception) {
            Result.Failure("Falha de conexão segura. Verifique sua internet e tente novamente.")
        } finally {
            // Runs after success, every failure mapping and every exception, so the connection is
            // always released.
            connection.disconnect()
        }
    }
}
