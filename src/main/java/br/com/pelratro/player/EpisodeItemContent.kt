package br.com.pelratro.player

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

private class EpisodeItemContent(
    private val items: List<Any?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val store: M3uStorage,
    private val showTmdbIdState: MutableIntState,
    private val seasonCacheRevisionState: MutableIntState,
    private val parentSeriesDetailsState: MutableState<TmdbDetails?>,
    private val selectedEntryState: MutableState<PlaylistEntry?>,
    private val statusState: MutableState<String?>,
    private val pendingAdultActionState: MutableState<(() -> Unit)?>,
    private val rowsState: MutableState<EntryRows?>,
    private val revisionState: MutableIntState,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(items: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // The item scope and index are compared only when the caller has not already marked them.
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Record whether the item scope and index changed since the last composition.
        var dirty = changed
        // 4 marks the scope as changed, 2 as unchanged.
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.changed(items)) 4 else 2
        }
        // 32 marks the index as changed, 16 as unchanged.
        if ((dirty and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when neither input is marked changed and the composer allows
        // skipping.
        if (!composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        // Throws ClassCastException if the list holds anything other than a MediaRow at this
        // index.
        val row = this.items[index] as MediaRow
        // This group must be closed by endReplaceGroup below on every path past the skip check.
        composer.startReplaceGroup(-1897883317)
        sourceInformation(composer, "CN(episode)*772@45998L88,773@46135L25,771@45901L260:M3uUi.kt#jx2c99")
        // Reading these states by delegation makes the row recompose when either value changes.
        val tmdbId by showTmdbIdState
        val tmdbReloadRevision by seasonCacheRevisionState
        sourceInformationMarkerStart(composer, -1585239764, "CC(remember):M3uUi.kt#9igjgp")
        // The open callback is rebuilt only when the context instance or the row changes; the
        // state holders it captures are fixed for this object.
        var dirty1 = composer.changedInstance(context) or composer.changed(row)
        var it = composer.rememberedValue()
        if (dirty1 || it === Composer.Empty) {
            it = EpisodeOpenLambda(row, parentSeriesDetailsState, selectedEntryState, context, statusState, pendingAdultActionState)
            composer.updateRememberedValue(it)
        }
        val onOpen = it as () -> Unit
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, -1585235443, "CC(remember):M3uUi.kt#9igjgp")
        // The refresh callback is rebuilt only when the scope, store or row changes.
        dirty1 = composer.changedInstance(scope) or composer.changedInstance(store) or composer.changed(row)
        var refreshIt = composer.rememberedValue()
        if (dirty1 || refreshIt === Composer.Empty) {
            refreshIt = EpisodeRefreshLambda(row, scope, store, rowsState, revisionState, statusState)
            composer.updateRememberedValue(refreshIt)
        }
        val onRefresh = refreshIt as () -> Unit
        sourceInformationMarkerEnd(composer)
        EpisodeCard(row, tmdbId, tmdbReloadRevision, onOpen, onRefresh, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
