/*
 * Keeps the update screen's labels as composable lambdas built once in the object. Each has a
 * RowScope receiver, so it can fill a Row-based slot such as Button content.
 */
package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton composables de OrbitaUpdateUi.
 */
object OrbitaUpdateUiLabels {

    /**
     * None of these labels sets a color, so each takes the content color provided by the slot
     * around it.
     */
    @JvmField
    internal val consultarNovamenteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Consultar versão novamente",
        )
    }

    @JvmField
    internal val cancelarDownloadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar download",
        )
    }

    @JvmField
    internal val estavelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Estável",
        )
    }

    @JvmField
    internal val testesLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Testes",
        )
    }

    @JvmField
    internal val verificarAtualizacoesLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Verificar atualizações",
        )
    }

    @JvmField
    internal val abrirAtualizacaoLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abrir atualização",
        )
    }
}
