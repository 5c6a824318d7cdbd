package br.com.pelratro.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Looks up the row at p2 and passes the row itself, not its index, to span together with the grid
 * scope; p2 must be in range.
 */
class GridSpanLambda13(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<SeriesShowRow>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /*bridgeSignature:{Lkotlin/jvm/functions/Function2;->invoke(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;}*/
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, items[p2])
}
