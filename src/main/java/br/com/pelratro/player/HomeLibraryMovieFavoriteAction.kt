/*
 * Stores a favourite callback and a row, and invoking it passes the whole row to the callback.
 */
package br.com.pelratro.player

internal class HomeLibraryMovieFavoriteAction(
    private val onFavorite: (MediaRow) -> Unit,
    private val media: MediaRow
) : () -> Unit {
    override fun invoke() = onFavorite(media)
}
