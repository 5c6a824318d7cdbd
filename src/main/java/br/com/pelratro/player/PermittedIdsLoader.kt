/*
 * Collects the ids of the downloads held in the shared state whose requests belong to the active
 * source.
 */
package br.com.pelratro.player

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

internal class PermittedIdsLoader(
    private val downloads: MutableState<List<OrbitaOffline.Item>>,
    private val activity: ComponentActivity
) {
    /**
     * The state is read once per call, so later list changes need a new load.
     */
    suspend fun load(): Set<String> = downloads
        .value
        .filter { item ->
            OrbitaOffline.belongsToActiveSource(activity, item.download.request)
        }
        .map { it.id }
        .toSet()
}
