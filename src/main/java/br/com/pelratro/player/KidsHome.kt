/*
 * Builds the home screen of an infantil profile. It loads a KidsSnapshot of shelves and channels
 * off the main thread whenever revision changes, then reads the now and next guide lines for those
 * channels. Three states decide what shows: showProfiles, kidsShow and kidsSelected. Back clears
 * them in that order before asking to exit, and the body shows the detail first, then the show
 * page, else a grid on tablets and TV or shelves on phones. open screens every shelf tap through
 * the kids rules. KidsShowPage loads seasons before episodes, and KidsDetail fetches an overview
 * before offering play.
 */
package br.com.pelratro.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Palette of the kids home: cards and their titles.
internal val KidCard = Color(0xFF23365E)
internal val KidText = Color(0xFFFFF1B8)
/**
 * The page background; the accent is for headings, hearts, the now line and the selected season
 * chip. The panel sits behind a poster until its image loads.
 */
private val KidBackground = Color(0xFF0E1A33)
private val KidAccent = Color(0xFFFFC94D)
private val KidPanel = Color(0xFF3A5794)

/**
 * What a kids card does when tapped: a title the kids rules refuse leaves a notice; a series opens
 * its show (selectedShow, from the name and group); anything else is selected for its detail.
 */
internal fun open(
    adultGuard: (M3uEntry) -> Boolean,
    notice: MutableState<String?>,
    selectedShow: MutableState<String?>,
    selected: MutableState<M3uEntry?>,
    row: MediaRow
) {
    // The guard runs before the kind is looked at, so a refused series never opens its show page
    // either.
    if (!adultGuard(row.entry)) {
        notice.value = "Conteúdo indisponível no perfil infantil"
        return
    }
    // Only the show name is kept, extracted from name and group; KidsHome then opens KidsShowPage
    // by that name, not at this episode.
    if (MediaClassifier.classify(row.entry) == MediaKind.SERIES) selectedShow.value = SeriesHierarchy.extract(row.entry.name, row.entry.group).show
    else selected.value = row.entry
}

/** The kids twin of Artwork: the cached TMDB poster, then what TmdbPrefetch allows, else the logo. */
@Composable
internal fun KidsPoster(entry: M3uEntry, modifier: Modifier) {
    val context = LocalContext.current
    val kind = MediaClassifier.classify(entry)
    // The details reset to null whenever the entry changes, so a reused card never shows the
    // previous entry's poster.
    var details by remember(entry) { mutableStateOf<TmdbDetails?>(null) }
    // Two steps: the cached details show a known poster at once, then kidsPosterVisible may
    // replace them. A null second result keeps the first.
    LaunchedEffect(entry) {
        details = withContext(Dispatchers.IO) { kidsPosterCached(context, entry, kind) }
        withContext(Dispatchers.IO) { kidsPosterVisible(context, entry, kind) }?.let { details = it }
    }
    val poster = details?.poster.orEmpty()
    // A blank poster path falls back to the entry's logo; otherwise the offline cache gives either
    // a local cover or the URL.
    val source: Any = if (poster.isNotBlank()) TmdbOfflineCache.coverOrUrl(context, poster) else entry.logo
    // Keyed on source, so a poster arriving after the logo reloads the bitmap. The value stays
    // null while loading or when no bitmap is produced.
    val image by produceState<ImageBitmap?>(null, source) { value = withContext(Dispatchers.IO) { artworkBitmap(source) } }
    Box(modifier.clip(RoundedCornerShape(16.dp)).background(KidPanel), contentAlignment = Alignment.Center) {
        // Without a bitmap, the card shows the first letter of the trimmed name, upper-cased; "
        // peppa" gives "P", and an empty name gives no letter.
        image?.let { Image(it, entry.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Text(entry.name.trim().take(1).uppercase(), color = KidAccent, fontSize = 30.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun KidsNowLines(now: EpgNow?) {
    // Each line appears only when the guide has that programme. A null now, as for films and
    // episodes, draws nothing.
    now?.current?.let { Text("Agora: ${it.title}", color = KidAccent, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    now?.next?.let { Text("A seguir: ${it.title}", color = KidText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

@Composable
private fun KidsHeart(favorite: Boolean, onToggleFavorite: () -> Unit) {
    // A filled heart marks a favourite; the heart has its own click, separate from the card's
    // select.
    Text(if (favorite) "♥" else "♡", color = KidAccent, fontSize = 22.sp, modifier = Modifier.clickable(onClick = onToggleFavorite).padding(8.dp))
}

/** A big card of the tablet and TV grid; a live channel shows what is on now and next. */
@Composable
internal fun KidsBigCard(media: MediaRow, now: EpgNow?, onSelect: () -> Unit, onToggleFavorite: () -> Unit) {
    Column(Modifier.padding(8.dp).clip(RoundedCornerShape(22.dp)).background(KidCard).tvFocusOutline().clickable(onClick = onSelect).padding(8.dp)) {
        Box {
            KidsPoster(media.entry, Modifier.fillMaxWidth().height(190.dp))
            // The heart is laid over the poster's top-right corner instead of taking a line of its
            // own.
            Box(Modifier.align(Alignment.TopEnd)) { KidsHeart(media.favorite, onToggleFavorite) }
        }
        Spacer(Modifier.height(6.dp))
        // As on the shelves, a series shows its show name.
        val title = if (MediaClassifier.classify(media.entry) == MediaKind.SERIES) SeriesHierarchy.extract(media.entry.name, media.entry.group).show else media.entry.name
        Text(title, color = KidText, fontSize = 15.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
        KidsNowLines(now)
    }
}

/** A row of the phone list (channels, a show's episodes); a live channel shows now and next. */
@Composable
internal fun KidsMediaRow(media: MediaRow, now: EpgNow?, onSelect: () -> Unit, onToggleFavorite: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp).clip(RoundedCornerShape(18.dp)).background(KidCard)
            .tvFocusOutline().clickable(onClick = onSelect).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A small square poster; the weighted column beside it takes the remaining width, which
        // pushes the heart to the right edge.
        KidsPoster(media.entry, Modifier.size(64.dp))
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            // Unlike the big card, this row shows the entry's full name, not the show name, as
            // episodes of a show are listed here.
            Text(media.entry.name, color = KidText, fontSize = 14.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
            KidsNowLines(now)
        }
        KidsHeart(media.favorite, onToggleFavorite)
    }
}

/**
 * The home of an infantil profile, in place of the adult tabs: the kids shelves (drawings, anime,
 * recent, favourites) and the kids channels with what is on, a show's episodes, an item's detail,
 * and "Trocar perfil", whose ProfilesScreen asks for the parental PIN to leave.
 */
@Composable
internal fun KidsHome(store: M3uStorage, revision: MutableIntState, notice: MutableState<String?>, onExitRequest: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val size = orbitaWindowSize()
    // Computed once per context, then combined with the window size to choose the grid layout over
    // the shelf layout.
    val isTv = remember(context) { TvDeviceSupport.isTv(context) }
    val kids = remember { mutableStateOf(KidsSnapshot()) }
    val kidsEpg = remember { mutableStateOf<Map<String, EpgNow>>(emptyMap()) }
    val kidsShow = remember { mutableStateOf<String?>(null) }
    val kidsSelected = remember { mutableStateOf<M3uEntry?>(null) }
    var showProfiles by remember { mutableStateOf(false) }
    // An entry passes only when both the kind-based kids rules and the INFANTIL audience rules on
    // name, group and description allow it. The lambda is remembered per context, so the same
    // guard goes to the loader and to every card.
    val adultGuard: (M3uEntry) -> Boolean = remember(context) {
        { e -> OrbitaKidsRules.allowed(MediaClassifier.classify(e), e) && ProfileAudienceRules.allowed(ProfileAudience.INFANTIL, e.name, e.group, e.description) }
    }

    // Reloads the whole snapshot each time revision changes. A favourite toggle and a profile
    // switch both bump it.
    LaunchedEffect(revision.intValue) { kids.value = withContext(Dispatchers.IO) { loadKidsSnapshot(store, context, adultGuard) } }
    // A guide that is missing or does not answer leaves the channels without their now line.
    LaunchedEffect(kids.value.channels) { kidsEpg.value = runCatching { visibleEpgByUrl(kids.value.channels, kids) }.getOrDefault(emptyMap()) }

    // The handler is always enabled. With nothing open, Back goes to onExitRequest, and the host
    // decides whether to leave.
    BackHandler {
        when {
            showProfiles -> showProfiles = false
            kidsSelected.value != null -> kidsSelected.value = null
            kidsShow.value != null -> kidsShow.value = null
            else -> onExitRequest()
        }
    }
    // The profiles screen replaces the whole home. Picking a profile selects it, hides the screen
    // and bumps revision so the snapshot is read again. The return skips the rest of this
    // composition.
    if (showProfiles) {
        ProfilesScreen { id ->
            Profiles.select(context, id)
            showProfiles = false
            revision.intValue++
        }
        return
    }
    // Read into locals so the when below can use them as non-null values.
    val selected = kidsSelected.value
    val show = kidsShow.value
    Column(Modifier.fillMaxSize().background(KidBackground).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("ÓRBITA KIDS", color = KidAccent, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            TextButton(onClick = { showProfiles = true }) { Text("Trocar perfil", color = KidText) }
        }
        when {
            // The guide line is looked up by the entry's URL, so only a channel present in the
            // guide map gets now and next.
            selected != null -> KidsDetail(selected, kidsEpg.value[selected.url], kids.value.epgUrl) { kidsSelected.value = null }
            show != null -> KidsShowPage(store, show, kidsEpg, kidsSelected, revision) { kidsShow.value = null }
            // On tablets and TV, adaptive columns at least 220 dp wide. Each section adds a
            // full-width title, then its cards.
            size.tablet || isTv -> LazyVerticalGrid(GridCells.Adaptive(220.dp), contentPadding = PaddingValues(8.dp)) {
                val snapshot = kids.value
                // The sections are drawn in this order; an empty list adds neither title nor
                // cards.
                listOf("Continuar assistindo" to snapshot.recent, "Favoritos" to snapshot.favorites, "Desenhos" to snapshot.drawings,
                    "Animes" to snapshot.anime, "Canais" to snapshot.channels).forEach { (title, list) ->
                    kidsGridSection(title, list) { GridItemContent(list, kidsEpg, scope, store, adultGuard, notice, kidsShow, kidsSelected, revision)(this, it) }
                }
            }
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
                val snapshot = kids.value
                // Every phone shelf opens through OpenKidsRow, so the kids rules and the notice
                // apply to each tap.
                kidsShelf("Continuar assistindo", snapshot.recent, OpenKidsRow(adultGuard, notice, kidsShow, kidsSelected))
                kidsShelf("Favoritos", snapshot.favorites, OpenKidsRow(adultGuard, notice, kidsShow, kidsSelected))
                kidsShelf("Desenhos", snapshot.drawings, OpenKidsRow(adultGuard, notice, kidsShow, kidsSelected))
                kidsShelf("Animes", snapshot.anime, OpenKidsRow(adultGuard, notice, kidsShow, kidsSelected))
                // The channels come from the kids shelf query, so a tap selects them as they are.
                if (snapshot.channels.isNotEmpty()) item { KidsTitle("Canais") }
                // The channel items get no key, so they are tracked by position; all share the
                // same null content type.
                items(snapshot.channels.size, contentType = MediaRowContentTypeAccessor(MediaRowNullContentType, snapshot.channels)) {
                    MediaRowItemContent(snapshot.channels, kidsEpg, scope, store, kidsSelected, revision)(this, it)
                }
            }
        }
    }
}

@Composable
private fun KidsTitle(title: String) =
    Text(title, color = KidText, fontSize = 18.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 8.dp))

/**
 * Each shelf is a single item of the outer list, holding its title and its own horizontal row.
 */
private fun LazyListScope.kidsShelf(title: String, list: List<MediaRow>, onOpen: (MediaRow) -> Unit) {
    if (list.isEmpty()) return
    item {
        KidsTitle(title)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Shelf items are keyed by row id, so the key lambda casts each item back to MediaRow.
            items(list.size, KidsShelfItemKey({ (it as MediaRow).id }, list), KidsShelfContentType(KidsShelfNoContentType, list)) { index -> KidsShelfItem(list, onOpen, index) }
        }
    }
}

private fun LazyGridScope.kidsGridSection(title: String, list: List<MediaRow>, card: @Composable LazyGridItemScope.(Int) -> Unit) {
    if (list.isEmpty()) return
    // maxLineSpan stretches the title over every column of the grid, whatever the column count.
    item(span = { GridItemSpan(maxLineSpan) }) { KidsTitle(title) }
    items(list.size, contentType = GridContentTypeAccessor(GridNullContentType, list), itemContent = card)
}

/** A show of the kids shelves: its summary, its seasons and the episodes the kids rules allow. */
@Composable
private fun KidsShowPage(
    store: M3uStorage,
    show: String,
    kidsEpg: MutableState<Map<String, EpgNow>>,
    kidsSelected: MutableState<M3uEntry?>,
    revision: MutableIntState,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A value of -1 means no season is chosen. These states start over when the show changes, so
    // one show's seasons never carry into the next.
    val kidsSeason = remember(show) { mutableStateOf(-1) }
    var seasons by remember(show) { mutableStateOf(emptyList<Int>()) }
    var episodes by remember(show) { mutableStateOf(emptyList<MediaRow>()) }
    var summary by remember(show) { mutableStateOf<TmdbDetails?>(null) }
    LaunchedEffect(show) {
        // Seasons are reduced to their numbers, and the first becomes the selection. A show
        // without seasons leaves -1.
        seasons = withContext(Dispatchers.IO) { store.seriesSeasons("Todas", show) }.map { it.season }
        kidsSeason.value = seasons.firstOrNull() ?: -1
    }
    // Episodes load only once seasons exist, and reload on a season change or a revision bump, so
    // hearts follow favourite toggles.
    LaunchedEffect(show, seasons, kidsSeason.value, revision.intValue) {
        if (seasons.isNotEmpty()) episodes = withContext(Dispatchers.IO) { loadSeasonEpisodes(store, show, kidsSeason) }
    }
    // The show summary is looked up through the first episode's entry; a season change that alters
    // that episode fetches it again.
    val first = episodes.firstOrNull()?.entry
    LaunchedEffect(first) { first?.let { summary = withContext(Dispatchers.IO) { kidsSeriesSummary(it, show, context) } } }
    LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                TextButton(onClick = onBack) { Text("‹ Voltar", color = KidText) }
                Text(show, color = KidAccent, fontSize = 22.sp, fontWeight = FontWeight.Black)
                summary?.overview?.takeIf { it.isNotBlank() }?.let { Text(it, color = KidText, fontSize = 13.sp, maxLines = 5, overflow = TextOverflow.Ellipsis) }
            }
        }
        // Season chips appear only when there are at least two. A negative number reads "Outros",
        // so -1 gives "Outros" and 2 gives "Temporada 2". The chosen chip swaps to accent
        // background with dark text.
        if (seasons.size > 1) item {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(seasons.size) { index ->
                    val season = seasons[index]
                    Text(
                        if (season < 0) "Outros" else "Temporada $season", color = if (season == kidsSeason.value) KidBackground else KidText, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (season == kidsSeason.value) KidAccent else KidCard)
                            .clickable { kidsSeason.value = season }.padding(horizontal = 14.dp, vertical = 8.dp)
                    )
                }
            }
        }
        // Episodes go straight to MediaRowItemContent with kidsSelected, so a tap selects the
        // episode for KidsDetail.
        items(episodes.size, contentType = MediaRowContentTypeAccessor(MediaRowNullContentType, episodes)) {
            MediaRowItemContent(episodes, kidsEpg, scope, store, kidsSelected, revision)(this, it)
        }
    }
}

/** The chosen film, episode or channel: poster, what TMDB or the guide says, and "Assistir". */
@Composable
private fun KidsDetail(entry: M3uEntry, now: EpgNow?, epgUrl: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val kind = MediaClassifier.classify(entry)
    // Holds the show summary fetched for a series. It is written on the IO dispatcher before
    // searchKidsEpisode reads it.
    val showDetails = remember(entry) { mutableStateOf<TmdbDetails?>(null) }
    // Starts empty and is keyed on the entry. A film gets its own overview; an episode gets its
    // episode overview, else the show's; a channel gets none. A null result becomes an empty
    // string.
    val overview by produceState("", entry) {
        value = withContext(Dispatchers.IO) {
            when (kind) {
                MediaKind.MOVIE -> fetchKidsDetails(context, entry, kind)?.overview
                MediaKind.SERIES -> {
                    val episode = SeriesHierarchy.extract(entry.name, entry.group)
                    showDetails.value = kidsSeriesSummary(entry, episode.show, context)
                    searchKidsEpisode(context, episode, showDetails)?.overview ?: showDetails.value?.overview
                }
                MediaKind.LIVE -> null
            }.orEmpty()
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        TextButton(onClick = onBack) { Text("‹ Voltar", color = KidText) }
        Row {
            KidsPoster(entry, Modifier.width(140.dp).height(200.dp))
            Column(Modifier.padding(start = 14.dp)) {
                Text(entry.name, color = KidAccent, fontSize = 20.sp, fontWeight = FontWeight.Black)
                KidsNowLines(now)
                // A blank overview hides the text entirely rather than leaving an empty gap before
                // the button.
                if (overview.isNotBlank()) Text(overview, color = KidText, fontSize = 13.sp, maxLines = 8, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(12.dp))
                // The player checks the kids rules again and needs the kind for it.
                Text(
                    "▶ Assistir", color = KidBackground, fontSize = 16.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(KidAccent).tvFocusOutline()
                        .clickable { OrbitaPlayerLauncher.play(context, entry, kind, epgUrl) }.padding(horizontal = 22.dp, vertical = 10.dp)
                )
            }
        }
    }
}
