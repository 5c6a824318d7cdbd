package br.com.pelratro.player

/**
 * Internal so list item content can build it; forwards the whole row.
 */
internal class HomeLibrary4FavoriteAction(
    private val onFavorite: (MediaRow) -> Unit,
    private val media: MediaRow
) : () -> Unit {
    override fun invoke() = onFavorite(media)
}
