package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class FavoriteMediaAltAction(
    private val media: MediaRow,
    private val scope: CoroutineScope,
    private val store: M3uStorage,
    private val rows: MutableState<List<MediaRow>>,
    private val revision: MutableIntState,
    private val status: MutableState<String?>
) : () -> Unit {

    /**
     * Same body as FavoriteMediaAction: toggleFavorite bound to one row and shared state.
     */
    override fun invoke() {
        toggleFavorite(scope, store, rows, revision, status, media)
    }
}
