/*
 * Shows one catalogue entry in full and loads everything about it in the background. Each
 * LaunchedEffect fills a remembered state on Dispatchers.IO, and the Column below recomposes as
 * those states arrive. Most state is keyed on entry, so picking a similar film or an episode,
 * which writes selectedEntry, resets it all. The shared revision counter is both read and bumped
 * here: favouriting bumps it, which reruns the resume check and the season's episode list. What
 * loads depends on the kind MediaClassifier returns: series get episodes and a season prefetch,
 * movies get similar titles, and live channels get the programme guide.
 */
package br.com.pelratro.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The detail of the entry openItem selected, over the tabs: TMDB's poster, synopsis and cast (kept
 * in the offline cache), ♥, the programme now and next for a channel, similar films or the other
 * episodes of an episode's season, and watch, start over and download.
 */
@Composable
internal fun OrbitaContentDetail(
    entry: M3uEntry,
    store: M3uStorage,
    summary: MutableState<CatalogSummary>,
    selectedEntry: MutableState<M3uEntry?>,
    status: MutableState<String?>,
    revision: MutableIntState,
    size: OrbitaWindowSize
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val kind = remember(entry) { MediaClassifier.classify(entry) }
    val details = remember(entry) { mutableStateOf<TmdbDetails?>(null) }
    val favorite = remember(entry) { mutableStateOf(false) }
    val similar = remember(entry) { mutableStateOf(emptyList<MediaRow>()) }
    val now = remember(entry) { mutableStateOf<EpgNow?>(null) }
    val epgRevision = remember { mutableIntStateOf(0) }
    // Read synchronously during composition, and read again whenever the entry or revision
    // changes. This lets a position saved by the player flip the label to "Continuar" once
    // revision is bumped.
    val resume = remember(entry, revision.intValue) { PlaybackProgress.read(context, entry.url) != null }
    LaunchedEffect(entry) {
        favorite.value = withContext(Dispatchers.IO) { contentIsFavorite(context, entry) }
        val key = OrbitaSecrets.readTmdb(context)
        // A null search result ends the effect here, so details stays null and the cast load and
        // cache write are skipped. The screen then falls back to the entry's own name and
        // description.
        details.value = withContext(Dispatchers.IO) { contentSearchCached(context, entry, kind, key) } ?: return@LaunchedEffect
        val cast = withContext(Dispatchers.IO) { loadContentCast(context, details, key) }
        // The copy is made only after the cast request returns, so the title, synopsis and score
        // are shown before the cast.
        details.value = details.value?.copy(cast = cast)
        withContext(Dispatchers.IO) { cacheContentDetails(context, entry, kind, details) }
    }
    val identity = remember(entry) { SeriesHierarchy.extract(entry.name, entry.group) }
    val season = remember(entry) { mutableIntStateOf(identity.season) }
    val episodes = remember(entry) { mutableStateOf(emptyList<MediaRow>()) }
    val seasonCacheRevision = remember(entry) { mutableIntStateOf(0) }
    // The LaunchedEffect exists only for series. Keying it on revision reloads the season's rows
    // after an episode card's favourite toggle bumps the counter.
    if (kind == MediaKind.SERIES) LaunchedEffect(entry, revision.intValue) {
        episodes.value = withContext(Dispatchers.IO) { episodeSeasonsResult(context, entry, identity, season) }.third.rows
    }
    // The value is 0 until the TMDB details arrive, so the prefetch effect below first runs with 0
    // and runs again with the real id.
    val showTmdbId = details.value?.id ?: 0
    if (kind == MediaKind.SERIES) LaunchedEffect(showTmdbId) {
        // A true result bumps seasonCacheRevision. Every EpisodeCard receives that value, so the
        // cards recompose after the prefetch.
        if (withContext(Dispatchers.IO) { prefetchSeasonForShow(context, showTmdbId, season) }) seasonCacheRevision.intValue++
    }
    LaunchedEffect(entry) {
        if (kind == MediaKind.MOVIE) similar.value = withContext(Dispatchers.IO) { contentSimilarMovies(context, entry) }
    }
    if (kind == MediaKind.LIVE) LaunchedEffect(entry, epgRevision.intValue) {
        // Any failure in the guide load becomes null, which hides the now/next lines. epgRevision
        // is passed in and is also a key, so a bump from inside the load restarts this effect.
        now.value = runCatching { withContext(Dispatchers.IO) { loadEpgNow(catalogEpgUrl(context, summary.value), entry.tvgId, entry.name, epgRevision) } }.getOrNull()
    }
    // startOver is false for Assistir/Continuar and true for "Iniciar do começo".
    val play: (Boolean) -> Unit = { startOver ->
        OrbitaPlayerLauncher.play(context, entry, kind, catalogEpgUrl(context, summary.value), startOver)
    }
    Column(
        Modifier.fillMaxSize().background(Color(0xFF090D16)).statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        // Clearing selectedEntry removes this screen, because the shell composes the detail only
        // while that state is non-null.
        DetailButton("‹ Voltar", false) { selectedEntry.value = null }
        Spacer(Modifier.height(12.dp))
        val info = details.value
        Row {
            // The aspect ratio 0.69 is width over height, so a 110.dp-wide poster is about 159.dp
            // tall and a 140.dp-wide one about 203.dp.
            Artwork(entry, Modifier.width(if (size.narrow) 110.dp else 140.dp).aspectRatio(0.69f), kind)
            Column(Modifier.padding(start = 14.dp)) {
                // An episode keeps its own name over its show's TMDB title.
                Text(info?.title?.takeIf { kind != MediaKind.SERIES } ?: entry.name, color = UiWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Blank years and scores of 0 or less are dropped before joining. For example,
                // year "2019" with score 0 and group "Filmes" gives "2019 · Filmes". The score
                // uses one decimal in the default locale.
                Text(
                    listOfNotNull(info?.year?.takeIf { it.isNotBlank() }, info?.score?.takeIf { it > 0 }?.let { "★ %.1f".format(it) }, entry.group)
                        .joinToString(" · "),
                    color = UiMint, fontSize = 12.sp
                )
                Spacer(Modifier.height(8.dp))
                // After the favourite is written, revision is bumped so that every reader keyed on
                // it reloads, including the shell's home rows.
                Text(if (favorite.value) "♥ Favorito" else "♡ Favoritar", color = UiMint, fontSize = 14.sp,
                    modifier = Modifier.tvFocusOutline().clickable { scope.launch { setFavoriteFromStorage(context, entry, favorite); revision.intValue++ } }.padding(vertical = 6.dp))
            }
        }
        Spacer(Modifier.height(12.dp))
        now.value?.let { epg ->
            epg.current?.let { Text("Agora: ${it.title}", color = UiWhite, fontSize = 13.sp) }
            epg.next?.let { Text("A seguir: ${it.title}", color = UiQuiet, fontSize = 12.sp) }
        }
        // A missing or blank overview shows the playlist's own description instead.
        Text(info?.overview?.takeIf { it.isNotBlank() } ?: entry.description, color = UiQuiet, fontSize = 13.sp)
        info?.cast?.takeIf { it.isNotBlank() }?.let { Text("Elenco: $it", color = UiQuiet, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            DetailButton(if (resume) "▶ Continuar" else "▶ Assistir", true) { play(false) }
            if (resume) DetailButton("Iniciar do começo", false) { play(true) }
            // Live channels get no download button. The enqueue callback reports its progress text
            // through the shared status state.
            if (kind != MediaKind.LIVE) DetailButton("↓ Baixar", false) { OrbitaOffline.enqueue(context, entry, kind) { status.value = it } }
        }
        if (similar.value.isNotEmpty()) {
            Text("Títulos semelhantes", color = UiWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 18.dp, bottom = 8.dp))
            val list = similar.value
            LazyRow(contentPadding = PaddingValues(end = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Choosing a similar title replaces selectedEntry. Every remember(entry) above
                // then starts over for the new entry.
                items(list.size) { index -> MediaRowItem(index, list, size) { selectedEntry.value = it } }
            }
        }
        if (episodes.value.isNotEmpty()) {
            Text("Episódios da temporada", color = UiWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 18.dp, bottom = 4.dp))
            episodes.value.forEach { episode ->
                EpisodeCard(
                    episode, showTmdbId, seasonCacheRevision.intValue,
                    SelectEpisodeAction(episode, selectedEntry), LaunchEpisodeFavoriteToggle(scope, store, episode, revision)
                )
            }
        }
    }
}

/**
 * Primary buttons swap the colours: a mint pill with panel-coloured text. Secondary buttons are a
 * panel-coloured pill with white text.
 */
@Composable
private fun DetailButton(label: String, primary: Boolean, onClick: () -> Unit) {
    Text(
        label, color = if (primary) UiPanel else UiWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(if (primary) UiMint else UiPanel, RoundedCornerShape(20.dp)).tvFocusOutline()
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 9.dp)
    )
}
