package br.com.pelratro.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

class HeaderScrollConnection(
    private val showHeader: MutableState<Boolean>
) : NestedScrollConnection {
    // Esconde o header ao rolar pra cima e mostra ao rolar pra baixo; não consome rolagem.
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Deltas within ±3 px change nothing, so tiny jitter can't toggle the header.
        if (available.y < -3f) showHeader.value = false
        if (available.y > 3f) showHeader.value = true
        // Nothing is consumed, so the child still scrolls by the full delta.
        return Offset.Zero
    }
}
