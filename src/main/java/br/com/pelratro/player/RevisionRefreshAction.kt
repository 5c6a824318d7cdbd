package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Toggles the favorite on the IO dispatcher, then bumps the revision so the UI refreshes. */
internal class RevisionRefreshAction(
    private val store: M3uStorage,
    private val media: M3uEntry,
    private val revision: MutableIntState
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            FavoriteToggleAction(store, media)()
        }
        // Runs only after the toggle returns; if the toggle throws, the revision stays unchanged.
        revision.intValue++
    }
}
