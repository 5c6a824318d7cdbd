/*
 * Binds one media row and shared screen state into a no-argument callback; invoking it hands
 * openItem the row's entry rather than the row itself, plus the summary and pending adult-action
 * state.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableState

class OpenMediaAction(
    private val media: MediaRow,
    private val context: Context,
    private val summary: MutableState<CatalogSummary>,
    private val selectedEntry: MutableState<M3uEntry?>,
    private val status: MutableState<String?>,
    private val pendingAdultAction: MutableState<(() -> Unit)?>
) : () -> Unit {

    /**
     * A no-argument callback that opens this row's entry.
     */
    override fun invoke() {
        openItem(context, summary, selectedEntry, status, pendingAdultAction, media.entry)
    }
}
