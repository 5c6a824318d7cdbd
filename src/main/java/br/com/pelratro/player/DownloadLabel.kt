/*
 * Chooses the status text for a download row from shared state, so Compose redraws the label when
 * access or permitted ids change.
 */
package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DownloadLabel(
    private val item: OrbitaOffline.Item,
    private val access: MutableState<OrbitaSessionContract.ProfileAccess>,
    private val permittedIds: MutableState<Set<String>>
) {
    @Composable
    fun RowScope.Label() {
        Text(
            text = when {
                !access.value.allowed -> "Bloqueado"
                item.id !in permittedIds.value -> "Outra lista"
                else -> "▶ Assistir"
            },
            color = DlMint
        )
    }
}
