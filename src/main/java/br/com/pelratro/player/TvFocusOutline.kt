package br.com.pelratro.player

import androidx.compose.foundation.border
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

/**
 * Draws a mint outline while the element after it (a clickable) has D-pad focus, so a TV remote
 * shows where it stands. Placed before clickable, it observes that clickable's focus.
 */
fun Modifier.tvFocusOutline(): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val outlined = onFocusChanged { focused = it.isFocused }
    if (focused) outlined.border(2.dp, Mint) else outlined
}
