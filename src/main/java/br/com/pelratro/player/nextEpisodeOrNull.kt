/*
 * Finds the episode after url in storage; any failure gives null.
 */
package br.com.pelratro.player

internal suspend fun nextEpisodeOrNull(activity: PlayerActivity, url: String): M3uEntry? =
    runCatching { M3uStorage(activity).use { it.nextEpisode(url) } }.getOrNull()
