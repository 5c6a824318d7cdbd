/*
 * Draws the catalogue's home tab and the cards and cover art it uses. HomeLibrary stacks seven
 * titled horizontal rows in one vertically scrolling column, and HomeSection leaves out any row
 * whose list is empty. Each row's key, content type and item drawing come from classes built from
 * that section's list. On a card, Artwork first shows cached TMDB details, then any prefetch
 * result, and decodes the chosen picture off the main thread with artworkBitmap. Until a picture
 * arrives, the card shows the first letter of the name.
 */
package br.com.pelratro.player

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Palette of the catalogue screens (home rows, category grids, series).
internal val UiWhite = Color(0xFFF4F6FB)
internal val UiMint = Color(0xFFA3F2DC)
internal val UiOutline = Color(0xFF2B3547)
internal val UiPanel = Color(0xFF151E2C)
/**
 * UiQuiet is used for secondary text, such as a channel's group line.
 */
internal val UiQuiet = Color(0xFF96A6B9)

/**
 * A cover box: the cached TMDB poster (a local file once prefetched, else its address), otherwise the
 * entry's logo, otherwise the first letter of the name on the panel colour.
 */
@Composable
internal fun Artwork(item: M3uEntry, modifier: Modifier = Modifier, kind: MediaKind = MediaClassifier.classify(item)) {
    // The context is read here, in composition, because the coroutine blocks below cannot read
    // composition locals.
    val context = LocalContext.current
    // Keyed on item and kind, so a different item starts again from null instead of keeping the
    // last poster.
    var details by remember(item, kind) { mutableStateOf<TmdbDetails?>(null) }
    // Changing item or kind cancels this effect and starts it again, so a late result for an old
    // item is not written.
    LaunchedEffect(item, kind) {
        // The cache answers at once; TmdbPrefetch then fetches what it allows (no live, no locked +18).
        details = withContext(Dispatchers.IO) { artworkCachedDetails(context, item, kind) }
        // Only a non-null prefetch result replaces details, so the cached answer stays when the
        // prefetch brings nothing.
        withContext(Dispatchers.IO) { artworkPrefetchVisible(context, item, kind) }?.let { details = it }
    }
    // This is empty when details are missing or carry no poster, which sends the source to the
    // logo below.
    val poster = details?.poster.orEmpty()
    // The source is a File or a String, which is why it is typed Any; artworkBitmap accepts both.
    val source: Any = if (poster.isNotBlank()) TmdbOfflineCache.coverOrUrl(context, poster) else item.logo
    // Keyed on source, so switching from the logo to the poster decodes again; it starts at null,
    // which shows the letter.
    val image by produceState<ImageBitmap?>(null, source) {
        value = withContext(Dispatchers.IO) { artworkBitmap(source) }
    }
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(UiPanel), contentAlignment = Alignment.Center) {
        // With no bitmap the first letter of the trimmed name is shown in upper case; a blank name
        // gives an empty text.
        image?.let { Image(it, item.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Text(item.name.trim().take(1).uppercase(), color = UiMint, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Any failure in the URL, the connection or the decoding ends in null, and Artwork then falls back
 * to the letter.
 */
internal fun artworkBitmap(source: Any): ImageBitmap? = runCatching {
    when {
        source is File -> BitmapFactory.decodeFile(source.path)
        // Only strings starting with "http" are fetched, which also covers https; an empty or
        // local logo string takes the null branch.
        source is String && source.startsWith("http") -> (URL(source).openConnection() as HttpURLConnection).run {
            // Both timeouts are in milliseconds: 8 seconds to connect and 14 seconds to read.
            connectTimeout = 8_000; readTimeout = 14_000
            // The finally block disconnects even when decoding throws, so the connection is not
            // left open.
            try { inputStream.use(BitmapFactory::decodeStream) } finally { disconnect() }
        }
        else -> null
    }?.asImageBitmap()
}.getOrNull()

@Composable
private fun FavoriteMark(favorite: Boolean, onFavorite: () -> Unit, modifier: Modifier) {
    // Its own clickable takes the tap, so the heart does not also open the card.
    Text(if (favorite) "♥" else "♡", color = UiMint, fontSize = 20.sp, modifier = modifier.clickable(onClick = onFavorite).padding(8.dp))
}

/** The live-channel card of the home "Ao vivo" row: logo, name, group and ♥. */
@Composable
internal fun NativeLiveCard(item: MediaRow, onPlay: () -> Unit, onFavorite: () -> Unit) {
    // The click sits before the inner padding, so the whole 150dp card, padding included, opens
    // the channel.
    Column(
        Modifier.width(150.dp).clip(RoundedCornerShape(14.dp)).background(UiPanel)
            .border(1.dp, UiOutline, RoundedCornerShape(14.dp)).tvFocusOutline().clickable(onClick = onPlay).padding(8.dp)
    ) {
        Box(Modifier.fillMaxWidth()) {
            // LIVE is passed in so that Artwork skips classifying the entry again.
            Artwork(item.entry, Modifier.fillMaxWidth().height(84.dp), MediaKind.LIVE)
            // The heart is drawn over the top-right corner of the logo, inside the same Box.
            FavoriteMark(item.favorite, onFavorite, Modifier.align(Alignment.TopEnd))
        }
        Spacer(Modifier.height(6.dp))
        Text(item.entry.name, color = UiWhite, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(item.entry.group, color = UiQuiet, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A poster with its kind badge and ♥, for the film, favourite, newest and recommendation rows. */
@Composable
internal fun NativePosterCard(row: MediaRow, type: MediaKind, onPlay: () -> Unit, onFavorite: () -> Unit) {
    Column(Modifier.width(132.dp).tvFocusOutline().clickable(onClick = onPlay)) {
        Box(Modifier.fillMaxWidth()) {
            // The height follows the width: 132dp / 0.71 is about 186dp tall.
            Artwork(row.entry, Modifier.fillMaxWidth().aspectRatio(0.71f), type)
            // The badge follows the type passed in, not a new classification of the entry.
            Text(
                when (type) { MediaKind.LIVE -> "AO VIVO"; MediaKind.MOVIE -> "FILME"; MediaKind.SERIES -> "SÉRIE" },
                color = UiPanel, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopStart).padding(6.dp).background(UiMint, RoundedCornerShape(6.dp)).padding(horizontal = 5.dp, vertical = 1.dp)
            )
            FavoriteMark(row.favorite, onFavorite, Modifier.align(Alignment.TopEnd))
        }
        Spacer(Modifier.height(6.dp))
        Text(row.entry.name, color = UiWhite, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The home tab: loadM3uLibraryHome's seven sections, each a row drawn by its HomeLibrary item class.
 * A section with nothing in it is left out.
 */
@Composable
internal fun HomeLibrary(
    home: HomeData,
    tvMode: Boolean,
    size: OrbitaWindowSize,
    scroll: ScrollState,
    ctx: Context,
    onPlay: (M3uEntry) -> Unit,
    onFavorite: (MediaRow) -> Unit,
    onOpenSeries: (SeriesFeature) -> Unit
) {
    // A key shared by the MediaRow sections; the series section builds its own. A list of anything
    // else would throw on the cast. LazyRow rejects duplicate keys, so row ids must be unique
    // within each section.
    val rowKey: (Any?) -> Any = { (it as MediaRow).id }
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(vertical = 8.dp)) {
        // The section's list goes to HomeSection so that an empty section draws no title and no
        // row.
        HomeSection("Ao vivo", home.live) {
            items(home.live.size, HomeLibraryIndexKey(rowKey, home.live), HomeLibraryIndexContentType(HomeLibraryNullContentType, home.live)) { index ->
                HomeLibraryLiveItemContent(home.live, onPlay, onFavorite).run { invoke(index) }
            }
        }
        HomeSection("Continuar assistindo", home.continueWatching) {
            val list = home.continueWatching
            items(list.size, HomeLibraryItemKey(rowKey, list), HomeLibraryContentType(HomeLibraryNoContentType, list)) { index ->
                HomeLibraryArtworkItem(list, tvMode, { HomeLibraryArtworkPlayAction(onPlay, it)() }, ctx)(this, index)
            }
        }
        HomeSection("Filmes", home.films) {
            items(home.films.size, HomeLibraryPosterItemKey(rowKey, home.films), HomeLibraryPosterContentType(HomeLibraryPosterNoContentType, home.films)) { index ->
                HomeLibraryMovieItem(home.films, { HomeLibraryMoviePlayAction(onPlay, it)() }, { HomeLibraryMovieFavoriteAction(onFavorite, it)() })(this, index)
            }
        }
        HomeSection("Favoritos", home.favorites) {
            val list = home.favorites
            items(list.size, HomeLibraryPosterItemKey(rowKey, list), HomeLibraryPosterContentType(HomeLibraryPosterNoContentType, list)) { index ->
                HomeLibraryPosterItem(list, { HomeLibraryPosterPlayAction(onPlay, it)() }, { HomeLibraryPosterFavoriteAction(onFavorite, it)() })(this, index)
            }
        }
        HomeSection("Séries em destaque", home.series) {
            val list = home.series
            // Series are keyed by group and title, so two series with the same group and title
            // would give the same key.
            items(list.size, HomeLibraryItemKey({ (it as SeriesFeature).run { "$group/$title" } }, list), HomeLibraryContentType(HomeLibraryNoContentType, list)) { index ->
                HomeLibrarySeriesItem(list, tvMode, size, { HomeLibrarySeriesOpenAction(onOpenSeries, it)() })(this, index)
            }
        }
        HomeSection("Novidades", home.newest) {
            val list = home.newest
            items(list.size, HomeLibraryItemKey(rowKey, list), HomeLibraryContentType(HomeLibraryNoContentType, list)) { index ->
                HomeLibraryMoviePosterItem(list, { HomeLibraryMoviePosterPlayAction(onPlay, it)() }, { HomeLibraryMoviePosterFavoriteAction(onFavorite, it)() })(this, index)
            }
        }
        HomeSection("Recomendados", home.recommendations) {
            val list = home.recommendations
            // Recommendations reuse the item drawing of the Novidades row and differ only in their
            // key and content-type classes.
            items(list.size, HomeLibraryIndexKey(rowKey, list), HomeLibraryIndexContentType(HomeLibraryNullContentType, list)) { index ->
                HomeLibraryMoviePosterItem(list, { HomeLibraryMoviePosterPlayAction(onPlay, it)() }, { HomeLibraryMoviePosterFavoriteAction(onFavorite, it)() })(this, index)
            }
        }
    }
}

@Composable
private fun HomeSection(title: String, list: List<Any>, content: LazyListScope.() -> Unit) {
    // Returning before the title means an empty section takes up no space at all.
    if (list.isEmpty()) return
    Text(title, color = UiWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 8.dp))
    // The caller's block fills this LazyRow's scope, which is where the items calls above run.
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), content = content)
}
