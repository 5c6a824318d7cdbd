package br.com.pelratro.player

/** Toggles the favorite state of a media entry in storage. */
internal class FavoriteToggleAction(
    private val store: M3uStorage,
    private val media: M3uEntry
) {
    /**
     * Calls storage on the calling thread; RevisionRefreshAction moves it onto Dispatchers.IO.
     */
    operator fun invoke(): Boolean =
        store.toggleFavorite(media)
}
