package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These label lambdas hold no state, so each one is created once and reused on every
 * recomposition.
 */
object `ComposableSingletons$OrbitaDiagnosticPageKt` {
    internal val `lambda$677899701`: @Composable RowScope.()->Unit = @Composable {
        Text("↻ Verificar novamente", color = diagMint)
    }

    internal val `lambda$737884802`: @Composable RowScope.()->Unit = @Composable {
        Text("Compartilhar relatório", color = diagMint)
    }
}
