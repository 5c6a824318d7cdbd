/*
 * Allows entry only when support, media and wanted playback all hold and none of navigation block,
 * background stop or closing applies.
 */
package br.com.pelratro.player

object PipHomeRules {
    fun canEnter(
        supported: Boolean,
        hasMedia: Boolean,
        wantsPlayback: Boolean,
        blockedByNavigation: Boolean,
        backgroundStopped: Boolean,
        closing: Boolean
    ): Boolean = supported &&
        hasMedia &&
        wantsPlayback &&
        !blockedByNavigation &&
        !backgroundStopped &&
        !closing
}
