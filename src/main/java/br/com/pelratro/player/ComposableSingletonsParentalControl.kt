package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by ParentalControl.kt.
@Suppress("UnusedReceiverParameter")
object ComposableSingletonsParentalControlKt {

    /**
     * RowScope receiver fits Material3 button content slots. Being one shared value, every use
     * receives the same lambda instance.
     */
    internal val `lambda$-1573712694`: @Composable RowScope.() -> Unit = {
        Text("Desbloquear")
    }

    internal val `lambda$1773202636`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val `lambda$1474027490`: @Composable () -> Unit = {
        Text("PIN de 4 d\u00edgitos")
    }
}
