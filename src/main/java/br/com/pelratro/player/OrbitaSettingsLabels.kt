/*
 * Stores fixed Portuguese text for the settings screen as composable lambdas, each created once as
 * a value of a singleton object and reused wherever a slot needs it. Lambdas with a RowScope
 * receiver fit row-shaped content slots, such as a button's content, while plain lambdas fit slots
 * such as a field label or dialog text.
 */
package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text content for the buttons, fields and dialogs of the settings screen.
object OrbitaSettingsLabels {
    val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            "‹ Voltar",
            color = settingsMint
        )
    }
    /**
     * Renders exactly the same mint-tinted text as backLabel, so either can fill a back
     * button's content.
     */
    val menuBackLabel: @Composable RowScope.() -> Unit = {
        Text(
            "‹ Voltar",
            color = settingsMint
        )
    }
    val applyRestartLabel: @Composable RowScope.() -> Unit = {
        Text("Aplicar e reiniciar interface")
    }
    /**
     * Has no RowScope receiver, so it fits a plain composable slot such as a text field's
     * label.
     */
    val xmltvAddressLabel: @Composable () -> Unit = {
        Text("Endereço do guia XMLTV")
    }
    val saveEpgLabel: @Composable RowScope.() -> Unit = {
        Text("Salvar EPG")
    }
    val clearHistoryLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Limpar histórico e progresso",
            color = settingsMint
        )
    }
    val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Limpar")
    }
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
    /**
     * Pairs with clearWarningText as the question and warning of the clear-data confirmation.
     */
    val clearConfirmQuestion: @Composable () -> Unit = {
        Text("Limpar dados de reprodução?")
    }
    val clearWarningText: @Composable () -> Unit = {
        Text("A ação afeta somente o perfil atual e não pode ser desfeita.")
    }
    val verifyM3uLabel: @Composable RowScope.() -> Unit = {
        Text("Verificar URL M3U")
    }
    val xcServerLabel: @Composable RowScope.() -> Unit = {
        Text("Consultar servidor XC")
    }
    val applyOrientationLabel: @Composable RowScope.() -> Unit = {
        Text("Aplicar orientação")
    }
    val currentPinLabel: @Composable () -> Unit = {
        Text("PIN atual")
    }
    /**
     * The 4-digit rule appears only as label text; nothing here enforces it.
     */
    val newPinLabel: @Composable () -> Unit = {
        Text("Novo PIN (4 números)")
    }
    val confirmPinLabel: @Composable () -> Unit = {
        Text("Confirme o novo PIN")
    }
    val changePinLabel: @Composable RowScope.() -> Unit = {
        Text("Alterar PIN")
    }
}
