/*
 * Publishes the entry after sourceUrl into the produceState scope, only when endForNext is set.
 */
package br.com.pelratro.player

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrbitaEmbeddedVlcActivity.loadNextEpisode(
    scope: ProduceStateScope<M3uEntry?>,
) {
    if (!endForNext) return
    scope.value = withContext(Dispatchers.IO) {
        // Any storage failure becomes null, so no next episode is offered.
        runCatching { M3uStorage(this@loadNextEpisode).use { it.nextEpisode(sourceUrl) } }.getOrNull()
    }
}
