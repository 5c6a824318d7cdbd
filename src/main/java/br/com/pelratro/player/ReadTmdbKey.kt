/*
 * Exposes the stored TMDB key read as a suspend call.
 */
package br.com.pelratro.player

import android.content.Context

internal suspend fun readTmdbKey(context: Context): String = OrbitaSecrets.readTmdb(context)
