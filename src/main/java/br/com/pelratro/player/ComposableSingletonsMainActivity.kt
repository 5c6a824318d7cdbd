package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each value is built once when the object is initialized and captures no state, so every
 * recomposition reuses the same lambda instance. Anything that must change per call cannot live
 * here.
 */
object ComposableSingletonsMainActivityKt {
    internal val `lambda$_2113566197`: @Composable ()->Unit = @Composable {
        OrbitaEntry()
    }

    /**
     * The RowScope receiver lets these lambdas be passed wherever Row content is expected, such as
     * button labels.
     */
    internal val `lambda$1767856983`: @Composable RowScope.()->Unit = @Composable {
        Text("Sair", color = Mint)
    }

    internal val `lambda$1787398105`: @Composable RowScope.()->Unit = @Composable {
        Text("Continuar assistindo", color = Mint)
    }

    internal val `lambda$444105630`: @Composable ()->Unit = @Composable {
        Text("Sair do ÓRBITA Player?", color = White)
    }

    internal val `lambda$453876191`: @Composable ()->Unit = @Composable {
        Text("Seu histórico e sua posição de reprodução continuarão salvos.", color = Quiet)
    }

    internal val `lambda$17816934`: @Composable RowScope.()->Unit = @Composable {
        Text("Entendi", color = Mint)
    }

    internal val `lambda$_811716829`: @Composable RowScope.()->Unit = @Composable {
        Text("↓ Meus Downloads", color = Mint)
    }

    internal val `lambda$_2065619385`: @Composable RowScope.()->Unit = @Composable {
        Text(text = "Consultar conexões XC nas configurações ›", color = Mint, fontSize = 12.sp)
    }

    internal val `lambda$_1178059027`: @Composable RowScope.()->Unit = @Composable {
        Text(text = "Trocar / gerenciar perfis", color = Mint, fontSize = 12.sp)
    }
}
