/*
 * Binds a media row to the scope, store and state that toggleFavorite needs, matching the episode
 * variant so either kind of row can be given to a plain click handler.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class FavoriteMediaAction(
    private val media: MediaRow,
    private val scope: CoroutineScope,
    private val store: M3uStorage,
    private val rows: MutableState<List<MediaRow>>,
    private val revision: MutableIntState,
    private val status: MutableState<String?>
) : () -> Unit {

    /**
     * A no-argument callback that toggles this row's favorite.
     */
    override fun invoke() {
        toggleFavorite(scope, store, rows, revision, status, media)
    }
}
