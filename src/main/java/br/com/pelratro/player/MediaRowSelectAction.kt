/*
 * Click handler that passes the row's entry to onSelect when invoked.
 */
package br.com.pelratro.player

internal class MediaRowSelectAction(
    private val onSelect: (M3uEntry) -> Unit,
    private val media: MediaRow,
) : () -> Unit {
    override fun invoke() {
        onSelect(media.entry)
    }
}
