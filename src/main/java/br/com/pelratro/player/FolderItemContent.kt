/*
 * Renders one folder of the category tree as a row in a lazy list, plus, for folders that have
 * both children and a group, a second link for viewing the folder's own items directly. Both click
 * handlers are built during composition by DirectoryNodeClick and DirectoryRootClick, which
 * receive the shared navigation states (query, folder, folder trail, selected series,
 * season-opened flag) that the rest of the screen reads. FolderRow is the plain visual row and is
 * also usable on its own.
 */
package br.com.pelratro.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.FolderItemContent(
    items: List<DirectoryNode>,
    index: Int,
    queryState: MutableState<String>,
    folderTrailState: MutableState<List<String>>,
    folderState: MutableState<String?>,
    selectedSeriesState: MutableState<String?>,
    seasonOpenedState: MutableState<Boolean>,
) {
    // The index is assumed to be valid for items; an out-of-range index throws here.
    val node = items[index]
    // The remember block calls DirectoryNodeClick while composing, not on tap, and caches the
    // function it returns as the click action; it is rebuilt only when the node or one of the
    // state holders changes.
    FolderRow(
        label = node.label,
        count = node.count,
        onClick = remember(
            queryState,
            node,
            folderTrailState,
            folderState,
            selectedSeriesState,
            seasonOpenedState
        ) { DirectoryNodeClick(node, queryState, folderTrailState, folderState, selectedSeriesState, seasonOpenedState) }
    )
    // Both conditions must hold: a leaf folder, or one without a group, gets only the row.
    if (node.hasChildren && node.group != null) {
        Text(
            text = "Ver itens diretamente em ${node.label}",
            color = UiMint,
            fontSize = 11.sp,
            modifier = Modifier
                .clickable(
                    onClick = remember(
                        folderState,
                        node,
                        queryState,
                        selectedSeriesState,
                        seasonOpenedState
                    ) {
                        // Unlike the row click, this handler is not given folderTrailState, so it
                        // cannot change the folder trail.
                        DirectoryRootClick(
                            node,
                            folderState,
                            queryState,
                            selectedSeriesState,
                            seasonOpenedState
                        )
                    }
                )
                .padding(start = 18.dp, top = 4.dp, bottom = 4.dp)
        )
    }
}

/** One folder of the category tree with the number of items under it. */
@Composable
internal fun FolderRow(label: String, count: Int, onClick: () -> Unit) {
    // Modifier order matters: the first padding acts as an outer margin outside the panel
    // background, the focus outline and the click target, and the last padding spaces the content
    // inside them.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).background(UiPanel, RoundedCornerShape(12.dp))
            .tvFocusOutline().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight of 1f lets the label take all remaining width, which pushes the count to the
        // right edge.
        Text(label, color = UiWhite, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text("$count  ›", color = UiQuiet, fontSize = 12.sp)
    }
}
