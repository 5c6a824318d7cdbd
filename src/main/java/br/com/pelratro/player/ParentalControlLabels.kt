/*
 * Holds the Portuguese texts for the unlock prompt as composable lambdas, each built once as an
 * object property. Row-scoped ones match Material3 button content slots.
 */
package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable labels for ParentalControl.kt.
@Suppress("UnusedReceiverParameter")
object ParentalControlLabels {

    /**
     * The RowScope receiver goes unused, which is what the suppression at the object covers.
     */
    internal val unlockLabel: @Composable RowScope.() -> Unit = {
        Text("Desbloquear")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val pinLabel: @Composable () -> Unit = {
        Text("PIN de 4 d\u00edgitos")
    }
}
