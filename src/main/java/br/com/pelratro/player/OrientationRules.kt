/*
 * Reduces a stored orientation preference to one of three constants, turning null or unknown
 * values into auto.
 */
package br.com.pelratro.player

object OrientationRules {
    const val AUTO = "auto"
    const val PORTRAIT = "portrait"
    const val LANDSCAPE = "landscape"

    fun normalize(value: String?): String =
        if (value == PORTRAIT || value == LANDSCAPE) value else AUTO
}
