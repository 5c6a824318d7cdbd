/*
 * Wraps one episode row and everything toggleFavorite needs into a no-argument function object, so
 * each invoke passes them on unchanged and keeps no state of its own.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class EpisodeFavoriteAction(
    private val episode: MediaRow,
    private val scope: CoroutineScope,
    private val store: M3uStorage,
    private val rows: MutableState<List<MediaRow>>,
    private val revision: MutableIntState,
    private val status: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        toggleFavorite(scope, store, rows, revision, status, episode)
    }
}
