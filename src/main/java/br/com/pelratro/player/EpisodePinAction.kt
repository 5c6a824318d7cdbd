/*
 * Turns one episode row into a no-argument callback whose opening step goes through requirePinFor
 * along with the episode's entry.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableState

class EpisodePinAction(
    private val episode: MediaRow,
    private val parentSeriesDetails: MutableState<TmdbDetails?>,
    private val selectedEntry: MutableState<M3uEntry?>,
    private val context: Context,
    private val status: MutableState<String?>,
    private val pendingAdultAction: MutableState<(() -> Unit)?>
) : () -> Unit {

    override fun invoke() {
        requirePinFor(context, status, pendingAdultAction, episode.entry) {
            // This block runs only if requirePinFor calls it; the series details are cleared so
            // that only the episode's entry stays selected.
            parentSeriesDetails.value = null
            selectedEntry.value = episode.entry
        }
    }
}
