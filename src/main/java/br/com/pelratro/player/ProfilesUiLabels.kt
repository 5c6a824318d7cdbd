/*
 * Supplies the Portuguese texts for a profile form, a PIN prompt and a delete confirmation as
 * composable lambdas stored on an object. Row-scoped lambdas fit button content slots; the others
 * fit slots that take a plain composable.
 */
package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable labels for ProfilesUi.kt.
@Suppress("UnusedReceiverParameter")
object ProfilesUiLabels {

    /**
     * Tinted with Mint; only the two confirming actions, Salvar and Desbloquear, use that tint.
     */
    internal val formSaveLabel: @Composable RowScope.() -> Unit = {
        Text("Salvar", color = Mint)
    }

    /**
     * Excluir appears twice with different fixed tints, so changing this one leaves
     * deleteConfirmLabel unchanged.
     */
    internal val formDeleteLabel: @Composable RowScope.() -> Unit = {
        Text("Excluir", color = Color(0xFFFFB9B9))
    }

    internal val formRemovePinLabel: @Composable RowScope.() -> Unit = {
        Text("Remover PIN")
    }

    internal val formCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val formNameLabel: @Composable () -> Unit = {
        Text("Nome do perfil")
    }

    internal val pinUnlockLabel: @Composable RowScope.() -> Unit = {
        Text("Desbloquear", color = Mint)
    }

    internal val pinCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val pinFieldLabel: @Composable () -> Unit = {
        Text("PIN")
    }

    internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Excluir", color = Color(0xFFFFAAAA))
    }

    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    /**
     * The text is fixed, so it does not name the profile being deleted.
     */
    internal val deleteWarningText: @Composable () -> Unit = {
        Text("Favoritos e hist\u00f3rico deste perfil ser\u00e3o removidos. A playlist e os demais perfis continuar\u00e3o dispon\u00edveis.")
    }
}
