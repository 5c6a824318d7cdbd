/*
 * Binds one row to a callback to give a no-argument click action.
 */
package br.com.pelratro.player

private class OpenRowAction(
    private val onOpen: (MediaRow) -> Unit,
    private val row: MediaRow,
) : () -> Unit {
    override fun invoke() {
        onOpen(row)
    }
}
