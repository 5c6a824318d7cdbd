package br.com.pelratro.player

private data class SettingRoute(
    val id: String,
    val label: String,
    val subtitle: String
)
