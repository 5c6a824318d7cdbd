package br.com.pelratro.player

import android.content.Context

// Loads one page of live channels at the given offset; the remaining parameters keep their defaults.
internal fun loadTvGuidePage(context: Context, offset: Int): CatalogPage =
    M3uStorage(context).use {
        // The storage is closed right after the page returns.
        it.page(MediaKind.LIVE, limit = 20, offset = offset)
    }
