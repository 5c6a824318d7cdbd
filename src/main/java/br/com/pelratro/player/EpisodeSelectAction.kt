package br.com.pelratro.player

/**
 * Adapts the callback into a no-argument handler bound to one row's entry.
 */
internal class EpisodeSelectAction(
    private val onEpisodeSelected: (M3uEntry) -> Unit,
    private val media: MediaRow,
) : () -> Unit {
    override fun invoke() {
        onEpisodeSelected(media.entry)
    }
}
