/*
 * Loads cast text for the details currently held in the state.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * The state must hold details, because a null value throws NullPointerException before any load
 * starts.
 */
internal suspend fun loadContentCast(context: Context, detailState: MutableState<TmdbDetails?>, key: String): String =
    TmdbClient.loadCast(context, detailState.value!!, key)
