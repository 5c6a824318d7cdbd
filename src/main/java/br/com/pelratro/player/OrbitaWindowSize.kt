/*
 * Classifies a window by its dp width and height and derives padding and the minimum catalog card
 * width from those classes.
 */
package br.com.pelratro.player

import androidx.compose.ui.unit.dp

data class OrbitaWindowSize(
    val widthDp: Int,
    val heightDp: Int,
) {
    val narrow: Boolean get() = widthDp < 360
    val compact: Boolean get() = widthDp < 400
    val short: Boolean get() = heightDp < 640
    val tablet: Boolean get() = widthDp >= 600

    /**
     * Order matters: 350 dp is both narrow and compact, so narrow wins with 10 dp.
     */
    val horizontalPadding get() = when {
        narrow -> 10.dp
        compact -> 14.dp
        tablet -> 28.dp
        else -> 18.dp
    }

    val catalogCardMinWidth get() = when {
        narrow -> 112.dp
        compact -> 130.dp
        tablet -> 175.dp
        else -> 145.dp
    }
}
