/*
 * Reads the current configuration's screen size in dp, so callers recompose when it changes.
 */
package br.com.pelratro.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

@Composable
fun orbitaWindowSize(): OrbitaWindowSize {
    val c = LocalConfiguration.current
    return OrbitaWindowSize(c.screenWidthDp, c.screenHeightDp)
}
