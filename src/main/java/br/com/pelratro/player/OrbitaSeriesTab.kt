package br.com.pelratro.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Where the Séries tab stands (folder trail, folder, open show and season), held by the shell so that home and
 * search can open a show and Back can close it.
 */
internal class SeriesBrowse {
    val folder = mutableStateOf<String?>(null)
    val folderTrail = mutableStateOf(emptyList<String>())
    val query = mutableStateOf("")
    val sortMode = mutableStateOf("ORIGINAL")
    val selectedSeries = mutableStateOf<String?>(null)
    val selectedSeriesLogo = mutableStateOf<String?>(null)
    val selectedSeason = mutableIntStateOf(-999)
    val seasonOpened = mutableStateOf(false)

    /** Opens a show of home's series row or of search on its first season. */
    fun open(show: SeriesFeature) {
        folder.value = show.group
        SeriesShowSelect(SeriesShowRow(show.title, show.count, show.logo), selectedSeries, selectedSeriesLogo, selectedSeason, query, seasonOpened)()
    }

    /** Back from a show to its folder's grid, then to the folders and up their tree; false at its top. */
    fun close(): Boolean {
        when {
            selectedSeries.value != null -> { selectedSeries.value = null; seasonOpened.value = false }
            folder.value != null -> folder.value = null
            folderTrail.value.isNotEmpty() -> folderTrail.value = folderTrail.value.dropLast(1)
            else -> return false
        }
        return true
    }
}

private const val SERIES_PAGE = 70

/** Tab 3: the series folders of FolderTree, a folder's shows grid, or the open show with its hero, seasons and episodes. */
@Composable
internal fun OrbitaSeriesTab(
    browse: SeriesBrowse,
    store: M3uStorage,
    isTv: Boolean,
    size: OrbitaWindowSize,
    revision: MutableIntState,
    selectedEntry: MutableState<M3uEntry?>,
    status: MutableState<String?>,
    pendingAdultAction: MutableState<(() -> Unit)?>
) {
    val folders = remember { mutableStateOf(emptyList<CategoryFolder>()) }
    LaunchedEffect(revision.intValue) { folders.value = withContext(Dispatchers.IO) { store.folders(MediaKind.SERIES) } }
    if (browse.folder.value == null) FolderTreeLevel(folders.value, MediaKind.SERIES, browse.query, browse.folderTrail, browse.folder, browse.selectedSeries, browse.seasonOpened)
    else if (browse.selectedSeries.value == null) SeriesShowsGrid(browse, store, isTv, size, revision, status, pendingAdultAction)
    else SeriesSeasonPanel(browse, store, revision, selectedEntry, status, pendingAdultAction)
}

@Composable
private fun SeriesShowsGrid(
    browse: SeriesBrowse,
    store: M3uStorage,
    isTv: Boolean,
    size: OrbitaWindowSize,
    revision: MutableIntState,
    status: MutableState<String?>,
    pendingAdultAction: MutableState<(() -> Unit)?>
) {
    val context = LocalContext.current
    val shows = remember { mutableStateOf(emptyList<SeriesShowRow>()) }
    val total = remember { mutableIntStateOf(0) }
    LaunchedEffect(browse.folder.value, browse.query.value, browse.sortMode.value, revision.intValue) {
        // Back to the folders cancels this load; what was paged in is kept on a reload.
        val folder = mutableStateOf<String?>(browse.folder.value ?: return@LaunchedEffect)
        val page = withContext(Dispatchers.IO) { loadSeriesShows(store, maxOf(SERIES_PAGE, shows.value.size), folder, browse.query, browse.sortMode) }
        shows.value = page.rows
        total.intValue = page.total
    }
    val list = shows.value
    Column(Modifier.fillMaxSize()) {
        FolderSearchField(browse.query)
        Row(Modifier.padding(horizontal = 4.dp)) { SortOrderButton(browse.sortMode) }
        LazyVerticalGrid(
            GridCells.Fixed(TvLayoutRules.seriesColumns(isTv, size.widthDp)),
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Titles are unique: the store groups the shows by title.
            items(
                list.size,
                SeriesShowRowKey({ (it as SeriesShowRow).title }, list),
                SeriesShowRowSpan({ _, _ -> GridItemSpan(1) }, list),
                SeriesShowRowContentType(NullContentType, list)
            ) { index ->
                SeriesShowItemContent(
                    list, index, context, browse.folder, browse.selectedSeries, browse.selectedSeriesLogo, browse.selectedSeason,
                    browse.query, browse.seasonOpened, status, pendingAdultAction
                )
                // The last card asks for the next page while the store has more.
                if (index == list.size - 1 && list.size < total.intValue) LaunchedEffect(list.size) {
                    shows.value = list + withContext(Dispatchers.IO) {
                        loadMoreSeriesShows(store, browse.folder.value, browse.query.value, SERIES_PAGE, list.size, browse.sortMode.value, total.intValue)
                    }
                }
            }
        }
    }
}

@Composable
private fun SeriesSeasonPanel(
    browse: SeriesBrowse,
    store: M3uStorage,
    revision: MutableIntState,
    selectedEntry: MutableState<M3uEntry?>,
    status: MutableState<String?>,
    pendingAdultAction: MutableState<(() -> Unit)?>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val show = browse.selectedSeries.value.orEmpty()
    val logo = browse.selectedSeriesLogo.value.orEmpty()
    val seasons = remember(show) { mutableStateOf(emptyList<SeriesSeasonRow>()) }
    val rows = remember(show) { mutableStateOf(emptyList<MediaRow>()) }
    val rowsTotal = remember(show) { mutableIntStateOf(0) }
    val showTmdbId = remember(show) { mutableIntStateOf(0) }
    val seasonCacheRevision = remember(show) { mutableIntStateOf(0) }
    val hero = remember(show) { mutableStateOf<TmdbDetails?>(null) }
    LaunchedEffect(show, browse.selectedSeason.intValue, browse.query.value, revision.intValue) {
        val (found, season, page) = withContext(Dispatchers.IO) {
            seriesSeasonsResult(store, browse.folder.value ?: "Todas", show, maxOf(SERIES_PAGE, rows.value.size), browse.selectedSeason, browse.query)
        }
        seasons.value = found
        browse.selectedSeason.intValue = season
        rows.value = page.rows
        rowsTotal.intValue = page.total
    }
    LaunchedEffect(show) { showTmdbId.intValue = withContext(Dispatchers.IO) { lookupTmdbId(context, show, logo, browse.folder) } }
    LaunchedEffect(showTmdbId.intValue, browse.selectedSeason.intValue) {
        if (withContext(Dispatchers.IO) { prefetchSeason(context, showTmdbId, browse.selectedSeason) }) seasonCacheRevision.intValue++
    }
    // Opening an episode clears the hero (EpisodePinAction); it is read again on the way back.
    LaunchedEffect(show, hero.value == null) {
        if (hero.value == null) hero.value = withContext(Dispatchers.IO) { seriesHeroDetails(context, show, browse.folder.value ?: "Todas", logo) }
    }
    val list = rows.value
    val content = EpisodeItemContent(
        list, context, scope, store, showTmdbId, seasonCacheRevision, hero, selectedEntry, status, pendingAdultAction, rows, revision
    )
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            Row(Modifier.padding(16.dp)) {
                Artwork(M3uEntry(show, browse.folder.value.orEmpty(), "", logo), Modifier.width(110.dp).aspectRatio(0.72f), MediaKind.SERIES)
                Column(Modifier.padding(start = 14.dp)) {
                    Text(show, color = UiWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    hero.value?.let { details ->
                        Text(listOf(details.year, if (details.score > 0) "★ %.1f".format(details.score) else "").filter { it.isNotBlank() }.joinToString(" · "), color = UiMint, fontSize = 12.sp)
                        Text(details.overview, color = UiQuiet, fontSize = 12.sp, maxLines = 6)
                    }
                }
            }
        }
        item {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(seasons.value.size) { index ->
                    val season = seasons.value[index]
                    val chosen = season.season == browse.selectedSeason.intValue
                    Text(
                        if (season.season < 0) "Outros" else "Temporada ${season.season}",
                        color = if (chosen) UiPanel else UiWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.background(if (chosen) UiMint else UiPanel, RoundedCornerShape(16.dp))
                            .tvFocusOutline().clickable { browse.selectedSeason.intValue = season.season }.padding(horizontal = 14.dp, vertical = 7.dp)
                    )
                }
            }
        }
        items(list.size, { (list[it]).id }) { index ->
            content(this, index)
            // The last episode asks for the season's next page while the store has more.
            if (index == list.lastIndex && list.size < rowsTotal.intValue) LaunchedEffect(list) {
                rows.value = list + withContext(Dispatchers.IO) {
                    loadMoreRows(3, show, store, browse.folder.value, browse.selectedSeason.intValue, browse.query.value, SERIES_PAGE, list.size, rowsTotal.intValue, MediaKind.SERIES, false, browse.sortMode.value)
                }
            }
        }
    }
}
