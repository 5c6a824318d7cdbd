package br.com.pelratro.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val categoryPageSize = 70
private val sortLabels = linkedMapOf("ORIGINAL" to "Original", "AZ" to "A–Z", "ZA" to "Z–A")

/**
 * Tabs 1 (Ao vivo) and 2 (Filmes): the category folders of FolderTree, then a folder's items, channels
 * as a list and films as a grid, with the folder's search, favourites-only and order; further pages
 * come through loadMoreRows near the end. Back leaves the folder, then climbs the tree.
 */
@Composable
internal fun CategoryBrowser(
    tab: Int,
    store: M3uStorage,
    summary: MutableState<CatalogSummary>,
    selectedEntry: MutableState<M3uEntry?>,
    status: MutableState<String?>,
    pendingAdultAction: MutableState<(() -> Unit)?>,
    revision: MutableIntState,
) = key(tab) {
    val kind = if (tab == 1) MediaKind.LIVE else MediaKind.MOVIE
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val size = orbitaWindowSize()
    // An import or a refresh gives a new summary, and with it the folders are read again.
    val categoryCache = remember(summary.value) { ConcurrentHashMap<MediaKind, List<CategoryFolder>>() }
    val folder = remember { mutableStateOf<String?>(null) }
    val folderTrail = remember { mutableStateOf(emptyList<String>()) }
    val query = remember { mutableStateOf("") }
    val onlyFavorites = remember { mutableStateOf(false) }
    val sortMode = remember { mutableStateOf("ORIGINAL") }
    // The series levels that a folder click closes; these tabs open none.
    val selectedSeries = remember { mutableStateOf<String?>(null) }
    val seasonOpened = remember { mutableStateOf(false) }
    val folders = remember { mutableStateOf(emptyList<CategoryFolder>()) }
    val rows = remember { mutableStateOf(emptyList<MediaRow>()) }
    val rowsTotal = remember { mutableIntStateOf(0) }

    LaunchedEffect(folder.value, query.value, onlyFavorites.value, sortMode.value, revision.intValue, categoryCache) {
        val (found, page) = withContext(Dispatchers.IO) {
            // A reload keeps as many rows as were paged in, so a ♥ or a return from the player keeps the place.
            loadCategoryPage(categoryCache, kind, store, maxOf(categoryPageSize, rows.value.size), folder, query, onlyFavorites, sortMode)
        }
        folders.value = found
        rows.value = page.rows
        rowsTotal.intValue = page.total
    }
    val up = { if (folder.value != null) folder.value = null else folderTrail.value = folderTrail.value.dropLast(1) }
    BackHandler(enabled = selectedEntry.value == null && (folder.value != null || folderTrail.value.isNotEmpty()), onBack = up)
    // The last item on screen asks for the next page, once per list it belongs to.
    val more: suspend (List<MediaRow>) -> Unit = { list ->
        rows.value = list + withContext(Dispatchers.IO) {
            loadMoreRows(tab, null, store, folder.value, -1, query.value, categoryPageSize, list.size, rowsTotal.intValue, kind, onlyFavorites.value, sortMode.value)
        }
    }

    Column(Modifier.fillMaxSize()) {
        val path = folderTrail.value + listOfNotNull(folder.value?.let { FolderTree.visibleSegments(it, kind).last() })
        if (path.isNotEmpty()) {
            Text("‹ " + path.joinToString(" › "), color = UiMint, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().clickable(onClick = up).padding(horizontal = 16.dp, vertical = 8.dp))
        }
        if (folder.value == null) {
            FolderTreeLevel(folders.value, kind, query, folderTrail, folder, selectedSeries, seasonOpened)
        } else {
            FolderSearchField(query)
            Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { onlyFavorites.value = !onlyFavorites.value }) {
                    Text((if (onlyFavorites.value) "♥" else "♡") + " Só favoritos", color = UiMint)
                }
                SortOrderButton(sortMode)
            }
            val list = rows.value
            val key = M3uLibraryKeyAdapter({ it.id }, list)
            val contentType = M3uLibraryContentTypeAdapter(M3uLibraryNullContentType, list)
            if (kind == MediaKind.LIVE) {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(list.size, key, contentType) { index ->
                        M3uLibraryStreamItem(list, kind, context, scope, store, summary, selectedEntry, status, pendingAdultAction, rows, revision)(this, index)
                        if (index == list.lastIndex && list.size < rowsTotal.intValue) LaunchedEffect(list) { more(list) }
                    }
                }
            } else {
                LazyVerticalGrid(
                    GridCells.Adaptive(size.catalogCardMinWidth), Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(list.size, key, contentType = contentType) { index ->
                        M3uLibraryGridItem(list, size.widthDp > size.heightDp, context, summary, selectedEntry, status, pendingAdultAction, scope, store, rows, revision)(this, index)
                        if (index == list.lastIndex && list.size < rowsTotal.intValue) LaunchedEffect(list) { more(list) }
                    }
                }
            }
        }
    }
}

/** The level of the category tree that folderTrail stands on, on Ao vivo, Filmes and Séries: a click goes down or opens a folder. */
@Composable
internal fun FolderTreeLevel(
    folders: List<CategoryFolder>,
    kind: MediaKind,
    query: MutableState<String>,
    folderTrail: MutableState<List<String>>,
    folder: MutableState<String?>,
    selectedSeries: MutableState<String?>,
    seasonOpened: MutableState<Boolean>,
) {
    val nodes = FolderTree.children(folders, folderTrail.value, kind)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 6.dp)) {
        items(nodes.size, DirectoryNodeKey({ (it as DirectoryNode).label }, nodes), DirectoryNodeContentType(NullContentType, nodes)) { index ->
            FolderItemContent(nodes, index, query, folderTrail, folder, selectedSeries, seasonOpened)
        }
    }
}

/** A folder's search field, on Ao vivo, Filmes and Séries. */
@Composable
internal fun FolderSearchField(query: MutableState<String>) =
    OutlinedTextField(query.value, { query.value = it }, label = { Text("Buscar nesta pasta") }, singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))

/** A folder's order: each press takes the next of Original, A–Z and Z–A. */
@Composable
internal fun SortOrderButton(sortMode: MutableState<String>) =
    TextButton(onClick = { sortMode.value = sortLabels.keys.let { it.elementAt((it.indexOf(sortMode.value) + 1) % it.size) } }) {
        Text("Ordem: " + sortLabels[sortMode.value], color = UiMint)
    }

/** The header's search, and on Ao vivo its "Guia". */
@Composable
internal fun CatalogHeaderActions(liveTab: Boolean, onGuide: () -> Unit, onSearch: () -> Unit) {
    if (liveTab) TextButton(onClick = onGuide) { Text("Guia", color = UiMint) }
    TextButton(onClick = onSearch) { Text("Buscar", color = UiMint) }
}

/** The programme guide of the catalogue's EPG over the tabs; it is 92 % high, so it sits at the bottom. */
@Composable
internal fun CatalogGuideOverlay(summary: CatalogSummary, onClose: () -> Unit) {
    val context = LocalContext.current
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)).pointerInput(Unit) {}, contentAlignment = Alignment.BottomCenter) {
        TvGuideScreen(epgUrl = remember(summary) { catalogEpgUrl(context, summary) }, onClose = onClose)
    }
}
