package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by ProfilesUi.kt.
@Suppress("UnusedReceiverParameter")
object ComposableSingletonsProfilesUiKt {

    internal val `lambda$-1489968432`: @Composable RowScope.() -> Unit = {
        Text("Salvar", color = Mint)
    }

    /**
     * This red differs from the other Excluir label's red. Each val is edited separately.
     */
    internal val `lambda$-1265196783`: @Composable RowScope.() -> Unit = {
        Text("Excluir", color = Color(0xFFFFB9B9))
    }

    internal val `lambda$-837933880`: @Composable RowScope.() -> Unit = {
        Text("Remover PIN")
    }

    /**
     * Each Cancelar label is its own val, so changing one text leaves the others unchanged.
     */
    internal val `lambda$-1047495306`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    /**
     * With no receiver, these lambdas suit plain slots such as text-field labels, not RowScope
     * content.
     */
    internal val `lambda$416804328`: @Composable () -> Unit = {
        Text("Nome do perfil")
    }

    internal val `lambda$-1251709890`: @Composable RowScope.() -> Unit = {
        Text("Desbloquear", color = Mint)
    }

    internal val `lambda$1768333760`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val `lambda$-1633844906`: @Composable () -> Unit = {
        Text("PIN")
    }

    internal val `lambda$-1869405754`: @Composable RowScope.() -> Unit = {
        Text("Excluir", color = Color(0xFFFFAAAA))
    }

    internal val `lambda$1289617096`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val `lambda$434848334`: @Composable () -> Unit = {
        Text("Favoritos e hist\u00f3rico deste perfil ser\u00e3o removidos. A playlist e os demais perfis continuar\u00e3o dispon\u00edveis.")
    }
}
