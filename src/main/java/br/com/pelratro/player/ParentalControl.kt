/*
 * Gates adult or profile-restricted content behind a four-digit PIN. ParentalControl hands content
 * classification to rule objects and checks a PIN against a salted SHA-256 hash kept in private
 * SharedPreferences, or against a default PIN when no hash is stored. A correct PIN opens a
 * two-minute in-memory unlock window. Five failures in a row block checking for a minute, with the
 * block held on the monotonic clock and also saved as a wall-clock deadline. ParentalPinDialog
 * collects the digits, calls check and shows the wait time or an error, while setPin replaces the
 * salt and hash and ends any open window.
 */
package br.com.pelratro.player

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.security.MessageDigest
import java.security.SecureRandom

object ParentalControl {
    private const val PREFS = "orbita_parental_v100"
    private const val DEFAULT_PIN = "0000"
    private const val MAX_ATTEMPTS = 5
    private const val LOCK_MS = 60_000L
    private const val SESSION_MS = 120_000L

    fun isAdult(title: String, group: String, description: String = ""): Boolean = ParentalClassificationRules.isAdult(title, group, description)
    fun isAdult(entry: M3uEntry) = isAdult(entry.name, entry.group, entry.description)
    fun permittedByProfile(context: Context, title: String, group: String, description: String = ""): Boolean = ProfileAudienceRules.allowed(Profiles.active(context).audience, title, group, description)
    fun permittedByProfile(context: Context, entry: M3uEntry) = permittedByProfile(context, entry.name, entry.group, entry.description)

    /**
     * These counters live only in memory and restart at zero with the process; the block deadline
     * alone is also saved in preferences.
     */
    private var unlockUntil = 0L
    private var denied = 0
    private var blockedUntil = 0L

    fun unlocked(): Boolean = SystemClock.elapsedRealtime() < unlockUntil
    fun lock() { unlockUntil = 0L }
    /**
     * Hex-encodes each digest byte as two lowercase digits, so the result is always 64 characters.
     */
    private fun hash(pin: String, salt: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray(Charsets.UTF_8))
        return d.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    // O bloqueio fica no relógio monotônico e também gravado em relógio de parede, para valer após reiniciar o processo.
    fun check(context: Context, pin: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Either deadline blocks the check. A blocked attempt returns false without adding to the
        // failure count.
        if (now < blockedUntil || System.currentTimeMillis() < prefs(context).getLong("blocked_wall_until", 0L)) return false
        val p = prefs(context)
        val stored = p.getString("pin_hash", null)
        // With no stored hash, only the plain default PIN passes. Otherwise the input is hashed
        // with the stored salt and compared byte by byte through MessageDigest.isEqual.
        val ok = if (stored == null) pin == DEFAULT_PIN else
            MessageDigest.isEqual(hash(pin, p.getString("salt", "") ?: "").toByteArray(), stored.toByteArray())
        // Success resets the failure count, opens the session from now and clears any saved block.
        if (ok) { denied = 0; unlockUntil = now + SESSION_MS; p.edit().remove("blocked_wall_until").apply() }
        else {
            denied += 1
            // The fifth wrong PIN sets both deadlines and resets the count, so five more failures
            // are needed after the block ends.
            if (denied >= MAX_ATTEMPTS) {
                blockedUntil = now + LOCK_MS
                p.edit().putLong("blocked_wall_until", System.currentTimeMillis() + LOCK_MS).apply()
                denied = 0
            }
        }
        return ok
    }

    fun remainingLockSeconds(context: Context): Long {
        val wall = prefs(context).getLong("blocked_wall_until", 0L) - System.currentTimeMillis()
        val monotonic = blockedUntil - SystemClock.elapsedRealtime()
        // Uses the later of the two deadlines and rounds up to whole seconds: 1500 ms left gives
        // (1500+999)/1000 = 2, and nothing left gives 0.
        return (maxOf(monotonic, wall).coerceAtLeast(0L) + 999L) / 1000L
    }


    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun hasCustomPin(context: Context): Boolean = prefs(context).contains("pin_hash")

    fun setPin(context: Context, newPin: String): Boolean {
        // Accepts exactly four characters that are all digits; anything else is refused and
        // nothing is saved.
        if (newPin.length != 4 || newPin.any { !it.isDigit() }) return false
        // Each new PIN gets 16 fresh random bytes, which become a 32-character hex salt.
        val bytes = ByteArray(16); SecureRandom().nextBytes(bytes)
        val salt = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        prefs(context).edit().putString("salt", salt).putString("pin_hash", hash(newPin, salt)).apply()
        // Ends any session opened under the old PIN.
        lock(); return true
    }
}

@Composable
fun ParentalPinDialog(
    context: Context,
    onGranted: () -> Unit,
    onCancel: () -> Unit,
    dialogTitle: String = "Conteúdo protegido (+18)"
) {
    var pinText by remember { mutableStateOf("") }
    var messageText by remember { mutableStateOf("") }
    // The field is cleared either way. A positive wait means a block is in force, either newly set
    // by this failure or still running from earlier.
    fun checkPin() {
        if (ParentalControl.check(context, pinText)) {
            pinText = ""
            onGranted()
        } else {
            val wait = ParentalControl.remainingLockSeconds(context)
            messageText = if (wait > 0) "Muitas tentativas. Aguarde ${wait}s." else "PIN incorreto."
            pinText = ""
        }
    }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(dialogTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Informe o PIN parental antes de abrir ou reproduzir este conteúdo.")
                OutlinedTextField(
                    value = pinText,
                    onValueChange = { value -> pinText = value.filter(Char::isDigit).take(4) },
                    label = { Text("PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                if (messageText.isNotEmpty()) Text(messageText, color = Color(0xFFFFAAAA))
            }
        },
        confirmButton = {
            TextButton(onClick = { checkPin() }, enabled = pinText.length == 4) { Text("Liberar") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Cancelar") }
        }
    )
}
