/*
 * File-private data class pairing text fields with a Compose Color and Float progress.
 */
package br.com.pelratro.player

import androidx.compose.ui.graphics.Color

private data class Channel(
    val name: String,
    val genre: String,
    val program: String,
    val mark: String,
    val shade: Color,
    val progress: Float,
)
