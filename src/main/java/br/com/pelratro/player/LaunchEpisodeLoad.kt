package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchEpisodeLoad(
    private val scope: CoroutineScope,
    private val store: M3uStorage,
    private val episode: MediaRow,
    private val revision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Returns at once; the load is cancelled if scope is cancelled before finishing.
        scope.launch { LoadEpisodeRevisionJob(store, episode, revision).run() }
    }
}
