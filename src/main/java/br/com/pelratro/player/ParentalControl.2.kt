package br.com.pelratro.player

import android.content.Context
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

/**
 * onGranted runs only after ParentalControl.check accepts the PIN; tapping outside the dialog
 * calls onCancel, same as Cancel.
 */
@Composable
fun ParentalPinDialog(
    context: Context,
    onGranted: () -> Unit,
    onCancel: () -> Unit,
    dialogTitle: String = "Conteúdo protegido (+18)"
) {
    var pinText by remember { mutableStateOf("") }
    var messageText by remember { mutableStateOf("") }
    fun checkPin() {
        if (ParentalControl.check(context, pinText)) {
            // Cleared before onGranted so the accepted PIN is not left in state.
            pinText = ""
            onGranted()
        } else {
            // A positive wait shows the lockout message instead of the wrong-PIN text; the field
            // is cleared either way.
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
                // Keeps only digits, at most four: pasting "12a345" yields "1234". Confirm stays
                // disabled until exactly four digits are entered.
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
