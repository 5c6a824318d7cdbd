/*
 * Stores a play callback and a row, and invoking it passes that row's entry to the callback.
 */
package br.com.pelratro.player

internal class HomeLibraryMoviePosterPlayAction(
    private val onPlay: (M3uEntry) -> Unit,
    private val media: MediaRow
) : () -> Unit {
    override fun invoke() = onPlay(media.entry)
}
