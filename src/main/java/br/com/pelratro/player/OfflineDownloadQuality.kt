/*
 * Lists download resolution choices with labels and size bounds; the Int.MAX_VALUE bounds of AUTO
 * never cap, so isLimited is false only for AUTO.
 */
package br.com.pelratro.player

enum class OfflineDownloadQuality(val label: String, val maxWidth: Int, val maxHeight: Int) {
    AUTO("Automática", Int.MAX_VALUE, Int.MAX_VALUE),
    P480("480p", 854, 480),
    P720("720p", 1280, 720),
    P1080("1080p", 1920, 1080);

    val isLimited: Boolean get() = this != AUTO
}
