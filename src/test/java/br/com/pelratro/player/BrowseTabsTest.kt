package br.com.pelratro.player

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servers.StandIns
import stubs.keystore.AndroidKeyStoreStandIn

/** Ao vivo and Filmes by folder, their page controls, and the header's search, typed and spoken, in the main shell. */
@RunWith(RobolectricTestRunner::class)
class BrowseTabsTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The list URL carries the demo credentials in its query; the played URLs below are expected
     * to use the same user and password.
     */
    private val list = "${StandIns.IPTV}/m3u/lista.m3u?username=demo&password=demo123"
    private lateinit var store: M3uStorage
    private lateinit var shell: ComposeProbe

    @Before
    fun open() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        store = M3uStorage(app)
        // The list is downloaded in the test thread and imported before the shell exists, so the
        // summary state below is taken from a filled store.
        store.import(java.net.URL(list).readText().reader(), list, "Lista", list)
        val summary = mutableStateOf(store.summary())
        // Besides the store and its summary, the shell gets an int state starting at 0 and a state
        // holding null; both trailing lambdas do nothing.
        shell = ComposeProbe { OrbitaMainShell(store, summary, mutableIntStateOf(0), mutableStateOf(null), {}) {} }
        // Waiting for "Ao vivo" makes sure the shell has composed before any test clicks.
        sees("Ao vivo")
    }

    @After
    fun close() {
        // Compose's main dispatcher outlives the test: the screen goes, and what its IO work still
        // sends back is run, so that no dispatch is left pending for the next test.
        shell.controller.pause().stop().destroy()
        GateScreen.drain()
        // The store is closed only after drain, once the screen's background work has come back.
        store.close()
    }

    /** Lazy lists place their items in a layout pass, which idling alone does not run. */
    private fun until(what: String, check: () -> Boolean) = shell.until(what) {
        // Recurses over the whole view tree, since a Compose root can sit anywhere below the decor
        // view.
        fun layout(view: View) {
            if (view is ViewRootForTest) view.measureAndLayoutForTest()
            if (view is ViewGroup) for (i in 0 until view.childCount) layout(view.getChildAt(i))
        }
        layout(shell.activity.window.decorView)
        // The check runs after the forced layout, so it sees rows a lazy list has just placed.
        check()
    }

    private fun sees(text: String) = until("no \"$text\"") { text in shell.texts() }

    private fun back() = shell.activity.onBackPressedDispatcher.onBackPressed()

    /**
     * nextStartedActivity takes the next started Intent off the queue; if nothing was started, the
     * !! fails the test.
     */
    private fun playedUrl() = shadowOf(shell.activity).nextStartedActivity.run {
        assertEquals(PlayerActivity::class.java.name, component!!.className)
        getStringExtra(PlayerActivity.EXTRA_URL)
    }

    /**
     * Opens the Notícias folder under Ao vivo and waits for its second channel, so both rows are
     * on screen.
     */
    private fun openNoticias() {
        shell.click("Ao vivo")
        sees("Notícias")
        shell.click("Notícias")
        sees("Canal Fora do Ar")
    }

    @Test
    fun aFolderOpensItsChannelsWhichPlayAndBackClimbsTheTree() {
        openNoticias()
        shell.click("Órbita Notícias HD")
        assertEquals("${StandIns.IPTV}/live/demo/demo123/101.ts", playedUrl())

        // The first Back leaves the folder and returns to the folder list: Infantil shows again
        // and the folder's channels are gone.
        back()
        sees("Infantil")
        assertFalse("Canal Fora do Ar" in shell.texts())
        // Ao vivo's guide reads the list's own XMLTV; Back closes it.
        shell.click("Guia")
        sees("A programação vem do provedor e pode estar incompleta.")
        back()
        until("guide closed") { "Guia de programação" !in shell.texts() }
        shell.click("Filmes")
        sees("Aventura")
        shell.click("Aventura")
        sees("Rota das Estrelas (2021)")
        // Inside Aventura, only that folder's films show.
        assertFalse("A Última Estação (2019)" in shell.texts())
    }

    @Test
    fun orderAndFavouritesOnlyChangeThePage() {
        openNoticias()
        // Keeps just the two channel names, in screen order, so their order can be compared.
        fun order() = shell.texts().filter { it == "Órbita Notícias HD" || it == "Canal Fora do Ar" }
        assertEquals(listOf("Órbita Notícias HD", "Canal Fora do Ar"), order())
        shell.click("Ordem: Original")
        // One click switches from the list's original order to A–Z, which puts Canal before
        // Órbita.
        until("A–Z order") { order() == listOf("Canal Fora do Ar", "Órbita Notícias HD") }

        // The last heart is Órbita's, now the last row.
        shell.click("♡", last = true)
        // Waits on the store rather than the screen, so the filter below reads a saved favourite.
        until("favourite saved") { store.favoritePreview().any { it.entry.name == "Órbita Notícias HD" } }
        shell.click("Só favoritos")
        until("favourites only") { order() == listOf("Órbita Notícias HD") }
    }

    @Test
    fun searchFindsAChannelAFilmAndAShowByPartOfTheirNames() {
        shell.click("Ao vivo")
        sees("Notícias")
        shell.click("Buscar")
        // SetText replaces the whole field, so each query stands alone; partial, unaccented
        // queries such as "notic" and "mare" match accented names.
        shell.type("notic")
        sees("Órbita Notícias HD")
        // "ltima esta" matches from inside a word and across a space.
        shell.type("ltima esta")
        sees("A Última Estação (2019)")
        shell.type("mare")
        sees("Maré Alta")
        shell.type("notic")
        sees("Órbita Notícias HD")
        shell.click("Órbita Notícias HD")
        assertEquals("${StandIns.IPTV}/live/demo/demo123/101.ts", playedUrl())

        // Back after playing a result closes the search and leaves Ao vivo's folders on screen.
        back()
        until("search closed") { "Fechar" !in shell.texts() }
        sees("Notícias")
    }

    @Test
    fun aSpokenPhraseFindsTheSame() {
        shell.click("Ao vivo")
        sees("Notícias")
        shell.click("Buscar")
        // Each phrase wraps the title in filler words, which must be removed before the search
        // finds the title.
        for ((phrase, found) in listOf(
            "procure o canal órbita notícias" to "Órbita Notícias HD",
            "quero assistir o filme a última estação" to "A Última Estação (2019)",
            "pesquise por maré alta" to "Maré Alta",
        )) {
            shell.click("Voz")
            // Clicking Voz starts speech recognition for a result; the test takes that request and
            // answers it itself.
            val asked = shadowOf(shell.activity).nextStartedActivityForResult.intent
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
            // A RESULT_OK reply with one phrase in EXTRA_RESULTS reaches the search as if it had
            // been spoken.
            shadowOf(shell.activity).receiveResult(asked, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(phrase)))
            sees(found)
        }
        // Opening the show also closes the search.
        shell.click("Maré Alta")
        until("search closed on the show") { "Fechar" !in shell.texts() }
    }
}
