/*
 * Holds fixed Compose content as lambdas stored in vals, so each is built once when the object
 * initializes and callers pass the same instance on every recomposition. The RowScope receivers
 * match the content slot of Material3 buttons, while the receiver-less ones fit plain slots.
 */
package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object MainActivityLabels {
    internal val entryContent: @Composable ()->Unit = @Composable {
        OrbitaEntry()
    }

    internal val exitLabel: @Composable RowScope.()->Unit = @Composable {
        Text("Sair", color = Mint)
    }

    internal val keepWatchingLabel: @Composable RowScope.()->Unit = @Composable {
        Text("Continuar assistindo", color = Mint)
    }

    /**
     * Title and body of an exit confirmation; the body tells the user that their history and
     * playback position stay saved.
     */
    internal val exitTitle: @Composable ()->Unit = @Composable {
        Text("Sair do ÓRBITA Player?", color = White)
    }

    internal val exitText: @Composable ()->Unit = @Composable {
        Text("Seu histórico e sua posição de reprodução continuarão salvos.", color = Quiet)
    }

    internal val okLabel: @Composable RowScope.()->Unit = @Composable {
        Text("Entendi", color = Mint)
    }

    internal val downloadsLabel: @Composable RowScope.()->Unit = @Composable {
        Text("↓ Meus Downloads", color = Mint)
    }

    /**
     * Uses 12 sp, smaller than the default size the other labels get, as does profilesLabel below.
     */
    internal val xcConnectionsLabel: @Composable RowScope.()->Unit = @Composable {
        Text(text = "Consultar conexões XC nas configurações ›", color = Mint, fontSize = 12.sp)
    }

    internal val profilesLabel: @Composable RowScope.()->Unit = @Composable {
        Text(text = "Trocar / gerenciar perfis", color = Mint, fontSize = 12.sp)
    }
}
