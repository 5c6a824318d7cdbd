/*
 * Keeps each label as a composable lambda built once in the object, so callers pass the same
 * instance on every recomposition. The RowScope receiver lets a label fill a Row-based slot such
 * as a Material3 Button's content, and @JvmField exposes each one as a bare field.
 */
package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Singleton composables de OrbitaSyncUi.
 */
object OrbitaSyncUiLabels {

    /**
     * Unlike the others, this label has no RowScope receiver, so it fits a plain slot such as a
     * text field label; the length it states is not checked here.
     */
    @JvmField
    internal val chaveOutroAparelhoLabel: @Composable () -> Unit = {
        Text(
            text = "Chave do outro aparelho (43 caracteres)",
        )
    }

    @JvmField
    internal val vincularLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Vincular",
            color = syncMint,
        )
    }

    @JvmField
    internal val criarChaveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Criar chave",
            color = syncMint,
        )
    }

    @JvmField
    internal val copiarChaveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copiar chave de pareamento",
            color = syncMint,
        )
    }

    @JvmField
    internal val sincronizarAgoraLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "↻ Sincronizar agora",
        )
    }

    /**
     * This label uses its own opaque literal color instead of syncMint, which sets it apart from
     * the other colored labels.
     */
    @JvmField
    internal val desvincularLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Desvincular este aparelho",
            color = Color(0xFFFFAFAF),
        )
    }
}
