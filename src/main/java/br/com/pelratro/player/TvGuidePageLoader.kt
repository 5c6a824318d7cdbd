package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableIntState

// Loads one page of live channels at the current offset; the remaining parameters keep their defaults.
private fun loadTvGuidePage(context: Context, offset: MutableIntState): CatalogPage =
    M3uStorage(context).use {
        // The offset is read once per call, and the storage is closed right after the page
        // returns.
        it.page(MediaKind.LIVE, limit = 20, offset = offset.intValue)
    }
