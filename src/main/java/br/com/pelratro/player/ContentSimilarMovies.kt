/*
 * Queries storage for movies similar to the entry with the fixed argument 10, then closes storage.
 */
package br.com.pelratro.player

import android.content.Context

internal suspend fun contentSimilarMovies(context: Context, entry: M3uEntry): List<MediaRow> =
    M3uStorage(context).use { it.similarMovies(entry, 10) }
