/*
 * Wraps the cached offline access decision for the activity in a suspend loader.
 */
package br.com.pelratro.player

import androidx.activity.ComponentActivity

internal class CachedAccessLoader(
    private val activity: ComponentActivity
) {
    suspend fun load(): OrbitaOfflineAccess.Decision = OrbitaOfflineAccess.cached(activity)
}
