/*
 * Robolectric tests of the series screens and the content detail inside OrbitaMainShell. Before
 * each test, StandIns.start() runs, WorkManager is set up for tests, the parental lock is set and
 * the playlist is imported into M3uStorage. The shell is then composed in a plain
 * ComponentActivity. Tests act through GateScreen's click, type, texts and settle and poll with
 * until(). close() destroys the screen and drains GateScreen before closing the store the shell
 * was reading.
 */
package br.com.pelratro.player

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import br.com.pelratro.player.GateScreen.click
import br.com.pelratro.player.GateScreen.settle
import br.com.pelratro.player.GateScreen.texts
import br.com.pelratro.player.GateScreen.type
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import servers.StandIns
import stubs.keystore.AndroidKeyStoreStandIn

/** The Séries tab, a show's seasons and episodes, and the content detail, in the main shell behind the start gate. */
// A tall screen, so the whole season fits the episode list.
@Config(qualifiers = "h1400dp")
@RunWith(RobolectricTestRunner::class)
class SeriesDetailTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Maré Alta's episodes are listed as S02E01, S01E02, S01E01, so the ordering checks cannot
     * pass on file order; Céu Aberto comes after Maré Alta in the same group.
     */
    private val playlist = """
        #EXTM3U
        #EXTINF:-1 group-title="Filmes | Drama",A Última Estação (2019)
        http://iptv.example:8080/movie/demo/demo123/201.mp4
        #EXTINF:-1 group-title="Séries | Drama",Maré Alta S02E01
        http://iptv.example:8080/series/demo/demo123/3021.mp4
        #EXTINF:-1 group-title="Séries | Drama",Maré Alta S01E02
        http://iptv.example:8080/series/demo/demo123/3012.mp4
        #EXTINF:-1 group-title="Séries | Drama",Maré Alta S01E01
        http://iptv.example:8080/series/demo/demo123/3011.mp4
        #EXTINF:-1 group-title="Séries | Drama",Céu Aberto S01E01
        http://iptv.example:8080/series/demo/demo123/3111.mp4
        #EXTINF:-1 group-title="Séries Adultos",Noite Quente S01E01
        http://iptv.example:8080/series/demo/demo123/3901.mp4
    """.trimIndent()
    private lateinit var store: M3uStorage
    private lateinit var controller: ActivityController<ComponentActivity>
    private lateinit var shell: ComponentActivity
    /**
     * The shell writes its status messages here; the download test reads what it wrote.
     */
    private val status = mutableStateOf<String?>(null)

    @Before
    fun open() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Locked so the adult group asks for the PIN.
        ParentalControl.lock()
        store = M3uStorage(app)
        store.import(playlist.reader(), null, "Lista", "http://iptv.example:8080/get.php")
        // The summary is taken after the import, so the shell starts with the full list.
        val summary = mutableStateOf(store.summary())
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        shell = controller.get()
        shell.setContent { OrbitaMainShell(store, summary, mutableIntStateOf(0), status, {}) {} }
        shell.settle()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        GateScreen.drain()
        store.close()
    }

    private fun back() = shell.onBackPressedDispatcher.onBackPressed()

    /**
     * Passes when any text on screen contains the given text, not only when it equals it.
     */
    private fun shows(text: String) = until("\"$text\"") { shell.texts().any { text in it } }

    private fun until(what: String, check: () -> Boolean) {
        // 120 polls of 250 ms give 30 s of looper time before the failure lists the screen's
        // texts.
        repeat(120) { if (check()) return; shell.settle(250) }
        throw AssertionError("$what does not show; the screen shows ${shell.texts()}")
    }

    @Test
    fun homeOpensAShowOnItsFirstSeasonWithItsEpisodesInOrder() {
        shows("Maré Alta")
        shell.click("Maré Alta")
        shows("Temporada 2")
        until("season 1's episodes in order") {
            // S01E01 must come before S01E02 even though the playlist lists them the other way
            // round.
            shell.texts().filter { it.startsWith("Maré Alta S") } == listOf("Maré Alta S01E01", "Maré Alta S01E02")
        }
        // TMDB's episode titles come from the stand-in once the show is matched.
        shows("A Primeira Onda")
        // The next episode after S01E02 crosses into season 2.
        assertEquals("Maré Alta S02E01", store.nextEpisode("http://iptv.example:8080/series/demo/demo123/3012.mp4")!!.name)

        // An episode opens its detail; Back closes it, then the show, then its folder.
        shell.click("Maré Alta S01E02")
        shows("Episódios da temporada")
        back()
        until("the season again") { "Episódios da temporada" !in shell.texts() && "Temporada 1" in shell.texts() }
        back()
        // "3 episódios" is Maré Alta's count on its card in the shows grid: three entries in the
        // playlist.
        until("the shows grid") { "Temporada 1" !in shell.texts() && "3 episódios" in shell.texts() }
        back()
        until("the series folders") { "Drama" in shell.texts() }
    }

    @Test
    fun theShowsGridFollowsTheFolderSearchAndOrder() {
        // Only the two show names are kept, so the list gives their order on screen.
        val grid = { shell.texts().filter { it == "Maré Alta" || it == "Céu Aberto" } }
        shell.click("Séries")
        shows("Drama")
        shell.click("Drama")
        until("the shows in first-seen order") { grid() == listOf("Maré Alta", "Céu Aberto") }
        shell.click("Ordem: Original")
        // One click on the order control switches from first-seen order to A to Z.
        until("the shows from A to Z") { grid() == listOf("Céu Aberto", "Maré Alta") }
        // The lower-case query must match "Céu Aberto" alone.
        shell.type("Buscar nesta pasta", "aber")
        until("the matching show alone") { grid() == listOf("Céu Aberto") }
    }

    @Test
    fun anAdultShowAsksForThePin() {
        shell.click("Séries")
        shows("Séries Adultos")
        shell.click("Séries Adultos")
        shows("Conteúdo protegido (+18)")
        shell.click("Conteúdo protegido (+18)")
        shows("PIN")
        // No season row may show while the PIN is asked.
        assertFalse(shell.texts().any { it.startsWith("Temporada") })
    }

    @Test
    fun theDetailShowsTmdbDataAndItsFavouriteToggles() {
        shows("A Última Estação (2019)")
        shell.click("A Última Estação (2019)")
        shows("Uma maquinista prestes a se aposentar")
        shows("Helena Prado")
        // Built with the same name, group and URL as the playlist entry, so isFavorite looks up
        // that title.
        val film = M3uEntry("A Última Estação (2019)", "Filmes | Drama", "http://iptv.example:8080/movie/demo/demo123/201.mp4")
        assertFalse(store.isFavorite(film))
        shell.click("♡ Favoritar")
        shows("♥ Favorito")
        assertTrue(store.isFavorite(film))
        // The cast is kept with the details in the offline cache.
        assertTrue(TmdbOfflineCache.get(app, film, MediaKind.MOVIE)!!.details!!.cast.contains("Helena Prado"))
    }

    @Test
    fun downloadFromTheDetailIsRefusedWhileTheLicenceRefuses() {
        // Gives the files directory nonzero free space, so the status the test waits for is
        // expected to be the licence's message.
        ShadowStatFs.registerStats(app.filesDir, 800_000, 800_000, 800_000)
        shows("A Última Estação (2019)")
        shell.click("A Última Estação (2019)")
        shell.click("↓ Baixar")
        until("the licence's reason") { status.value != null }
        // The expected text comes from the same licence check the shell uses, so it is never
        // hard-coded.
        assertEquals(OrbitaMobileLicense.check(app).message, status.value)
    }
}
