/*
 * Selects the root node's group as the current folder and clears search, series and season state;
 * a null group leaves no folder selected, so loadCategoryPage yields an empty page.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState

internal class DirectoryRootClick(
    private val node: DirectoryNode,
    private val folderState: MutableState<String?>,
    private val queryState: MutableState<String>,
    private val selectedSeriesState: MutableState<String?>,
    private val seasonOpenedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        folderState.value = node.group
        queryState.value = ""
        selectedSeriesState.value = null
        seasonOpenedState.value = false
    }
}
