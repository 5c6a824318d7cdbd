/*
 * Runs the favorite toggle on the IO dispatcher, then writes the returned flag into detailFavorite
 * once withContext resumes on the caller's context.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setFavoriteFromStorage(
    context: Context,
    entry: M3uEntry,
    detailFavorite: MutableState<Boolean>,
) {
    val favorite = withContext(Dispatchers.IO) {
        toggleFavoriteInStorage(context, entry)
    }
    detailFavorite.value = favorite
}
