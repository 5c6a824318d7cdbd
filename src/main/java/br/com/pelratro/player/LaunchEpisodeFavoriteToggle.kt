package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchEpisodeFavoriteToggle(
    private val scope: CoroutineScope,
    private val store: M3uStorage,
    private val episode: MediaRow,
    private val revision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Returns at once; the toggle is cancelled if scope is cancelled before finishing.
        scope.launch { EpisodeFavoriteToggleJob(store, episode, revision).run() }
    }
}
