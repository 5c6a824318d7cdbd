/*
 * Turns a bookmark into a playback progress fraction between zero and one.
 */
package br.com.pelratro.player

internal class HomeLibraryArtworkProgressFraction(
    private val bookmark: PlaybackBookmark
) : () -> Float {
    override fun invoke(): Float {
        // Float division keeps the fraction, and clamping caps it: 30000 of 60000 ms gives 0.5,
        // and 70000 gives 1.
        return (bookmark.positionMs.toFloat() / bookmark.durationMs).coerceIn(0f, 1f)
    }
}
