package br.com.pelratro.player

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main shell behind the start gate: the tabs of OrbitaNativeNavigationBar (on top on a TV), the
 * header that hides while the content scrolls, the home tab, the parental PIN gate and Back.
 */
@Composable
internal fun OrbitaMainShell(
    store: M3uStorage,
    summary: MutableState<CatalogSummary>,
    revision: MutableIntState,
    status: MutableState<String?>,
    onLibraryCleared: () -> Unit,
    onExitRequest: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val size = orbitaWindowSize()
    val isTv = remember(context) { TvDeviceSupport.isTv(context) }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val pendingAdultAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val selectedEntry = remember { mutableStateOf<M3uEntry?>(null) }
    val showHeader = remember { mutableStateOf(true) }
    val headerConnection = remember { HeaderScrollConnection(showHeader) }
    val homeScroll = rememberScrollState()
    var home by remember { mutableStateOf(HomeData()) }
    var showSearch by remember { mutableStateOf(false) }
    var showGuide by remember { mutableStateOf(false) }

    val kids = remember(revision.intValue) { Profiles.active(context).audience } == ProfileAudience.INFANTIL
    LaunchedEffect(revision.intValue) { if (!kids) home = withContext(Dispatchers.IO) { loadM3uLibraryHome(store) } }
    // The player records history and positions itself: coming back from it reads the rows again (the
    // first resume is the shell's own start, whose rows are being read already).
    var started by remember { mutableStateOf(false) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { if (started) revision.intValue++ else started = true }

    val onPlay: (M3uEntry) -> Unit = { openItem(context, summary, selectedEntry, status, pendingAdultAction, it) }
    val onFavorite: (MediaRow) -> Unit = { LaunchToggleFavorite(scope, store, it, revision)() }
    val seriesBrowse = remember { SeriesBrowse() }
    val onOpenSeries: (SeriesFeature) -> Unit = { show ->
        // The Séries tab opens this show on its first season.
        requirePinFor(context, status, pendingAdultAction, M3uEntry(show.title, show.group, "", show.logo)) { seriesBrowse.open(show); tab = 3 }
    }
    val onSelectTab: (Int) -> Unit = { index ->
        // Tapping Início again goes back to the top of the home rows.
        if (index == 0 && tab == 0) scope.launch { scrollToTop(homeScroll) }
        tab = index
        showHeader.value = true
    }
    val topNavigation = TvLayoutRules.useTopNavigation(isTv)
    // Conta: its list manager, the profiles and settings overlays.
    val showManager = remember { mutableStateOf(false) }
    var showProfiles by remember { mutableStateOf(false) }
    var settingsRoute by remember { mutableStateOf<String?>(null) }
    val reload: () -> Unit = { summary.value = latestSummary(store); revision.intValue++ }

    // An infantil profile gets the kids home in place of these tabs.
    if (kids) {
        KidsHome(store, revision, status, onExitRequest)
        return
    }
    BackHandler {
        when {
            // The detail, the profiles and the series levels close first; search, the guide, the folders
            // and the settings have their own Back.
            selectedEntry.value != null -> selectedEntry.value = null
            showProfiles -> showProfiles = false
            tab == 3 && seriesBrowse.close() -> Unit
            tab != 0 -> tab = 0
            else -> onExitRequest()
        }
    }
    Scaffold(
        containerColor = Color(0xFF090D16),
        topBar = {
            Column(Modifier.statusBarsPadding()) {
                if (topNavigation) OrbitaNativeNavigationBar(tab, size.narrow, onSelectTab)
                AnimatedVisibility(showHeader.value) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("ÓRBITA", color = UiMint, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // Search and, on Ao vivo, the guide.
                        CatalogHeaderActions(tab == 1, { showGuide = true }) { showSearch = true }
                    }
                }
            }
        },
        bottomBar = { if (!topNavigation) OrbitaNativeNavigationBar(tab, size.narrow, onSelectTab) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).nestedScroll(headerConnection)) {
            when (tab) {
                0 -> HomeLibrary(home, isTv, size, homeScroll, context, onPlay, onFavorite, onOpenSeries)
                1, 2 -> CategoryBrowser(tab, store, summary, selectedEntry, status, pendingAdultAction, revision)
                3 -> OrbitaSeriesTab(seriesBrowse, store, isTv, size, revision, selectedEntry, status, pendingAdultAction)
                4 -> OrbitaContaTab(revision.intValue, showManager, onSettings = { settingsRoute = it }, onProfiles = { showProfiles = true },
                    onDownloads = { tab = 5 }, onReload = reload, onClearLibrary = {
                        // The browse state lives in the shell, which the welcome screen replaces.
                        clearLibrary(context, ConcurrentHashMap(), store, summary, mutableStateOf(null), mutableStateOf(emptyList()),
                            revision, status, showManager, mutableStateOf(null), mutableStateOf(false))
                        onLibraryCleared()
                    })
                5 -> DownloadsPage(context as ComponentActivity, standalone = false, onBack = { tab = 0 })
            }
        }
    }
    // Search and the guide have their own Back, taken before the tabs' and the shell's.
    if (showSearch) GlobalSearchOverlay(store, summary, selectedEntry, status, pendingAdultAction, revision, { showSearch = false; onOpenSeries(it) }) { showSearch = false }
    if (showGuide) CatalogGuideOverlay(summary.value) { showGuide = false }
    // The content detail of selectedEntry.
    selectedEntry.value?.let { OrbitaContentDetail(it, store, summary, selectedEntry, status, revision, size) }
    if (showProfiles) ProfilesScreen { id -> Profiles.select(context, id); showProfiles = false; reload() }
    // The settings screen's own BackHandler goes from a page to the menu and from the menu back here.
    settingsRoute?.let { route ->
        OrbitaSettingsScreen(route, onRoute = { settingsRoute = it }, onBack = { settingsRoute = null }, onChanged = { revision.intValue++ })
    }
    pendingAdultAction.value?.let { action ->
        ParentalPinDialog(context, onGranted = { pendingAdultAction.value = null; action() }, onCancel = { pendingAdultAction.value = null })
    }
}
