/*
 * Runs the header search as a full-screen overlay driven by one query state. Typing, or a
 * recognised phrase from the voice launcher, writes globalQuery. That change restarts an effect
 * which waits, queries the store on the IO dispatcher and replaces the results. The results are
 * then drawn as up to three titled sections in one lazy list. A favourite toggled on a row bumps
 * revision, which reruns the same effect so the hearts show the stored state.
 */
package br.com.pelratro.player

import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The header's search over channels, films and shows (searchGlobal), typed or spoken: a spoken
 * phrase goes through VoiceSearchRules first. Channels and films open as their rows do; a show opens
 * on the Séries tab. Back closes it unless a detail is open over it.
 */
@Composable
internal fun GlobalSearchOverlay(
    store: M3uStorage,
    summary: MutableState<CatalogSummary>,
    selectedEntry: MutableState<M3uEntry?>,
    status: MutableState<String?>,
    pendingAdultAction: MutableState<(() -> Unit)?>,
    revision: MutableIntState,
    onOpenSeries: (SeriesFeature) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val globalQuery = remember { mutableStateOf("") }
    // Holds three lists (channels, films, shows); it starts empty, so no section or title is drawn
    // before the first search completes.
    var results by remember { mutableStateOf(GlobalSearchResults(emptyList(), emptyList(), emptyList())) }
    // Only the first recognition candidate is used. A cancelled recogniser returns no data, which
    // leaves the query as it was.
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { globalQuery.value = VoiceSearchRules.normalize(it) }
    }
    // Each keystroke changes the key and cancels the running effect, so the 300 ms delay works as
    // a debounce. For example, typing "news" quickly starts one search, 300 ms after the "s". A
    // revision change reruns the search for the same text.
    LaunchedEffect(globalQuery.value, revision.intValue) {
        delay(300)
        // When hasFilters rejects the text, with both extra filters passed as empty strings, the
        // results are cleared without touching the store. Otherwise searchGlobal runs off the main
        // thread and receives the state holder itself.
        results = if (CatalogSearchFilters.hasFilters(globalQuery.value, "", "")) withContext(Dispatchers.IO) { searchGlobal(store, globalQuery) }
        else GlobalSearchResults(emptyList(), emptyList(), emptyList())
    }
    // While an entry is selected, this handler is disabled, so Back goes to whatever shows that
    // entry rather than closing the search.
    BackHandler(enabled = selectedEntry.value == null, onBack = onClose)

    Column(Modifier.fillMaxSize().background(Color(0xFF090D16)).pointerInput(Unit) {}.statusBarsPadding().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(globalQuery.value, { globalQuery.value = it }, label = { Text("Buscar canais, filmes e séries") },
                singleLine = true, modifier = Modifier.weight(1f))
            // Voice input asks for free-form Brazilian Portuguese. If launching fails, for example
            // because no app handles speech recognition, the failure becomes a status message
            // instead of a crash.
            TextButton(onClick = {
                runCatching {
                    voice.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR"))
                }.onFailure { status.value = "Busca por voz indisponível neste aparelho." }
            }) { Text("Voz", color = UiMint) }
            TextButton(onClick = onClose) { Text("Fechar", color = UiMint) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // A local builder so channels and films share one layout. An empty list adds nothing,
            // not even its title. Both click actions are remembered per row.
            fun section(title: String, rows: List<MediaRow>, kind: MediaKind) {
                if (rows.isEmpty()) return
                item { SearchTitle(title) }
                // The kind prefix keeps keys unique across sections of the same list; a channel
                // and a film with id 42 become "LIVE/42" and "MOVIE/42".
                items(rows, key = { "$kind/${it.id}" }) { row ->
                    StreamRow(row.entry, row.favorite, kind, remember(row) { OpenMediaAction(row, context, summary, selectedEntry, status, pendingAdultAction) },
                        remember(row) { LaunchToggleFavorite(scope, store, row, revision) })
                }
            }
            section("Canais", results.channels, MediaKind.LIVE)
            section("Filmes", results.films, MediaKind.MOVIE)
            if (results.shows.isNotEmpty()) item { SearchTitle("Séries") }
            // Shows have no id here, so the key joins group and title, for example
            // "SERIES/Kids/Show". Two shows with the same group and title would collide.
            items(results.shows, key = { "SERIES/${it.group}/${it.title}" }) { show ->
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).background(UiPanel, RoundedCornerShape(12.dp))
                        .tvFocusOutline().clickable { onOpenSeries(show) }.padding(12.dp)
                ) {
                    Text(show.title, color = UiWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("${show.count} episódios", color = UiQuiet, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
private fun SearchTitle(title: String) =
    Text(title, color = UiWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 12.dp, top = 14.dp, bottom = 6.dp))
