/*
 * Loads every offline item for the activity, and any failure while listing gives an empty list.
 */
package br.com.pelratro.player

import androidx.activity.ComponentActivity

internal class NextDownloadsLoader(
    private val activity: ComponentActivity
) {
    suspend fun load(): List<OrbitaOffline.Item> {
        return runCatching { OrbitaOffline.all(activity) }
            .getOrElse { emptyList() }
    }
}
