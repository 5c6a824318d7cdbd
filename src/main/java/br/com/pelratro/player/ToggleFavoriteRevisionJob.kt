/*
 * Toggles a row's favorite on the IO dispatcher, then bumps revision so its readers see a change.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ToggleFavoriteRevisionJob(
    private val store: M3uStorage,
    private val row: MediaRow,
    private val revision: MutableIntState
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { ToggleFavoriteJob(store, row).run() }
        // Runs back on the caller's context once withContext returns; the toggle's Boolean is
        // dropped.
        revision.intValue++
    }
}
