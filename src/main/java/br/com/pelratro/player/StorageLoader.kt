/*
 * Fetches offline storage info, returning null instead of throwing when the lookup fails.
 */
package br.com.pelratro.player

import androidx.activity.ComponentActivity

internal class StorageLoader(
    private val activity: ComponentActivity
) {
    suspend fun load(): OrbitaOffline.StorageInfo? = runCatching { OrbitaOffline.storage(activity) }.getOrNull()
}
