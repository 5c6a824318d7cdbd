package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EpisodeFavoriteToggleJob(
    private val store: M3uStorage,
    private val episode: MediaRow,
    private val revision: MutableIntState
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { toggleFavoriteEntry(store, episode) }
        // Bumped only after the toggle returns; if it throws, observers never see a new revision.
        revision.intValue++
    }
}
