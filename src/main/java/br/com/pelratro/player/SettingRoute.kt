/*
 * Describes one settings entry by its identifier, label and subtitle.
 */
package br.com.pelratro.player

internal data class SettingRoute(
    val id: String,
    val label: String,
    val subtitle: String
)
