/*
 * Narrows the given offline items to those the current rules allow, using one storage handle for
 * the whole pass.
 */
package br.com.pelratro.player

import androidx.activity.ComponentActivity

internal class AllowedDownloadsLoader(
    private val activity: ComponentActivity,
    private val next: List<OrbitaOffline.Item>
) {
    suspend fun load(): List<OrbitaOffline.Item> = M3uStorage(activity).use { storage ->
        next.filter { item ->
            val entry = storage.entryByUrl(item.download.request.uri.toString())

            // Items with no stored entry for their URL are dropped.
            entry != null &&
                OrbitaKidsRules.allowed(MediaClassifier.classify(entry), entry) &&
                ParentalControl.permittedByProfile(activity, entry)
        }
    }
}
