package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableState

class OpenMediaAltAction(
    private val media: MediaRow,
    private val context: Context,
    private val summary: MutableState<CatalogSummary>,
    private val selectedEntry: MutableState<M3uEntry?>,
    private val status: MutableState<String?>,
    private val pendingAdultAction: MutableState<(() -> Unit)?>
) : () -> Unit {

    /**
     * Same body as OpenMediaAction: passes this row's entry to openItem with the same state.
     */
    override fun invoke() {
        openItem(context, summary, selectedEntry, status, pendingAdultAction, media.entry)
    }
}
