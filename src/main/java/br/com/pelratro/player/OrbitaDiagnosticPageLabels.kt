/*
 * Supplies the diagnostic page's two button labels as stored RowScope lambdas, built once and
 * reused across recompositions, both in diagMint.
 */
package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object OrbitaDiagnosticPageLabels {
    internal val checkAgainLabel: @Composable RowScope.()->Unit = @Composable {
        Text("↻ Verificar novamente", color = diagMint)
    }

    internal val shareReportLabel: @Composable RowScope.()->Unit = @Composable {
        Text("Compartilhar relatório", color = diagMint)
    }
}
