/*
 * Click handler that clears the search, then descends into a node with children by appending its
 * label to the folder trail, or opens a leaf as the current folder.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState

internal class DirectoryNodeClick(
    private val node: DirectoryNode,
    private val queryState: MutableState<String>,
    private val folderTrailState: MutableState<List<String>>,
    private val folderState: MutableState<String?>,
    private val selectedSeriesState: MutableState<String?>,
    private val seasonOpenedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        queryState.value = ""
        if (node.hasChildren) {
            folderTrailState.value = folderTrailState.value + node.label
        } else {
            // A leaf with a null group opens "Todas", and any open series and season view is
            // reset.
            folderState.value = node.group ?: "Todas"
            selectedSeriesState.value = null
            seasonOpenedState.value = false
        }
    }
}
