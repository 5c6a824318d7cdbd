/*
 * Drives the whole PlayerScreen inside a Robolectric ComponentActivity, from the gate through
 * Perfil 1 to home. It checks the home rows, favourites, the player launch, the adult PIN prompt,
 * back navigation and the Conta pages. Instead of a Compose test rule, it walks the semantics
 * trees of the activity and of every showing dialog, finds clickable nodes by their text and
 * invokes their OnClick actions directly. Every wait goes through settle, which advances the main
 * looper and lays out each Compose root until a condition holds, so tests wait on what the screen
 * shows rather than on fixed delays.
 */
package br.com.pelratro.player

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    private val app = RuntimeEnvironment.getApplication()
    private val playlist = """
        #EXTM3U
        #EXTINF:-1 tvg-id="orbita.noticias" group-title="Canais | Notícias",Órbita Notícias HD
        http://iptv.example:8080/live/demo/demo123/101.ts
        #EXTINF:-1 group-title="Canais Adultos",Noite Proibida
        http://iptv.example:8080/live/demo/demo123/190.ts
        #EXTINF:-1 group-title="Filmes | Drama",A Última Estação (2019)
        http://iptv.example:8080/movie/demo/demo123/201.mp4
        #EXTINF:-1 group-title="Séries | Drama",Maré Alta S01E01
        http://iptv.example:8080/series/demo/demo123/3011.mp4
    """.trimIndent()
    private lateinit var store: M3uStorage
    private lateinit var controller: ActivityController<ComponentActivity>
    private lateinit var activity: ComponentActivity

    @Before
    fun open() {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ParentalControl.lock()
        store = M3uStorage(app)
        // The list holds one news channel, one adult channel, one film and one episode. The PIN
        // test relies on the adult channel.
        store.import(playlist.reader(), null, "Lista", "http://iptv.example:8080/get.php")
    }

    @After
    fun close() {
        // Every test calls show first, and show is what sets controller, so close depends on it.
        controller.pause().stop().destroy()
        GateScreen.drain()
        store.close()
    }

    /** PlayerScreen as MainActivity hosts it behind the signature check: the gate, "Perfil 1", home. */
    private fun show() {
        OrbitaAccessGate.markPanelLink(app)
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller.get()
        // The welcome screen's endless animation would keep the looper busy (see GateScreen.start).
        Settings.Global.putFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        activity.setContent { PlayerScreen() }
        tap("Perfil 1")
        assertTrue(settle { find("Órbita Notícias HD") != null })
    }

    /**
     * Polls for up to 15 seconds of wall time. Each round advances the main looper by 20 ms and
     * measures and lays out every Compose root so pending recompositions reach the semantics tree.
     * It then tests until, and the 20 ms sleep lets work on other threads progress. It returns
     * false on timeout instead of failing, so the caller's assertion reports it.
     */
    private fun settle(until: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            views().forEach { it.measureAndLayoutForTest() }
            if (until()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The Compose roots of the activity and of each dialog on screen. */
    private fun views(): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        // Dialogs live in their own windows, so their decor views are walked too. Dialogs
        // ShadowDialog still tracks but that are no longer showing are skipped.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { walk(it.window!!.decorView) }
        return found
    }

    private fun roots() = views().map { it.semanticsOwner.rootSemanticsNode }

    /**
     * A node without a Text property gives an empty list.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * Pre-order traversal: a node comes before its descendants, which sectionOf relies on to read
     * cards after their title.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** The clickable node that shows text (a card merges its title, the heart stands apart). */
    private fun find(text: String, under: List<SemanticsNode> = roots()) =
        under.flatMap { it.all() }.firstOrNull { text in it.texts() && SemanticsActions.OnClick in it.config }

    /**
     * Runs the click handler without a touch event, and fails if the node's action has no lambda.
     */
    private fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!.invoke()

    private fun tap(text: String) {
        assertTrue("nothing to tap shows \"$text\"", settle { find(text) != null })
        find(text)!!.click()
    }

    /**
     * Unlike find, this counts any node that shows the text, clickable or not.
     */
    private fun shown(text: String) = roots().flatMap { it.all() }.any { text in it.texts() }

    /**
     * Goes through the dispatcher, so the screen's own back handlers decide what closes.
     */
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    /** The section title's node is followed by that section's cards. */
    private fun sectionOf(title: String): List<String> {
        val nodes = roots().flatMap { it.all() }
        // The title is a node with exactly that one text and no click action, which tells it apart
        // from a card of the same name.
        val start = nodes.indexOfFirst { it.texts() == listOf(title) && SemanticsActions.OnClick !in it.config }
        if (start < 0) return emptyList()
        // Stops at the next single-text node without a click, which is the next section's title,
        // and keeps the texts of clickable nodes in between. Example: for nodes Filmes, a card A
        // Última Estação (2019), its ♡, then the title Séries em destaque, the result is A Última
        // Estação (2019) and ♡.
        return nodes.drop(start + 1).takeWhile { it.texts().size != 1 || SemanticsActions.OnClick in it.config }
            .filter { SemanticsActions.OnClick in it.config }.flatMap { it.texts() }
    }

    @Test
    fun homeRowsShowTheCatalogueAndAFavouriteJoinsItsRow() {
        show()
        assertTrue(sectionOf("Ao vivo").contains("Órbita Notícias HD"))
        // homePreview leaves the adult channel out of the live row.
        assertTrue(find("Noite Proibida") == null)
        assertTrue(sectionOf("Filmes").contains("A Última Estação (2019)"))
        assertTrue(sectionOf("Séries em destaque").any { it.startsWith("Maré Alta") })
        // Nothing is a favourite yet, so the row is empty before the heart is tapped.
        assertTrue(sectionOf("Favoritos").isEmpty())

        val film = find("A Última Estação (2019)")!!
        // Passing the card as under makes find search only that card's subtree, where the heart is
        // a clickable node of its own.
        find("♡", listOf(film))!!.click()
        assertTrue(settle { "A Última Estação (2019)" in sectionOf("Favoritos") })
        // The store confirms the favourite was saved, not only drawn.
        assertTrue(store.favoritePreview().any { it.entry.name == "A Última Estação (2019)" })
    }

    @Test
    fun liveCardStartsThePlayerAndAnAdultChannelAsksForThePinFirst() {
        // Favouriting the adult channel first gives it a place on home, since the live row leaves
        // it out.
        store.toggleFavorite(M3uEntry("Noite Proibida", "Canais Adultos", "http://iptv.example:8080/live/demo/demo123/190.ts"))
        show()
        find("Órbita Notícias HD")!!.click()
        // nextStartedActivity takes the intent off the queue, so the null check below sees only
        // what later taps start.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals("http://iptv.example:8080/live/demo/demo123/101.ts", started.getStringExtra(PlayerActivity.EXTRA_URL))
        assertEquals("Órbita Notícias HD", started.getStringExtra(PlayerActivity.EXTRA_TITLE))
        assertEquals("Canais | Notícias", started.getStringExtra(PlayerActivity.EXTRA_GROUP))
        assertEquals("LIVE", started.getStringExtra(PlayerActivity.EXTRA_KIND))

        tap("Noite Proibida")
        assertTrue(settle { find("Liberar") != null })
        // While the PIN prompt is open, nothing has started the player.
        assertNull(shadowOf(activity).nextStartedActivity)
        // The PIN field is the only node taking text input.
        roots().flatMap { it.all() }.first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("0000"))
        // One settle round lets the typed PIN recompose before Liberar is pressed.
        settle { true }
        find("Liberar")!!.click()
        val adult = shadowOf(activity).nextStartedActivity
        assertEquals("http://iptv.example:8080/live/demo/demo123/190.ts", adult.getStringExtra(PlayerActivity.EXTRA_URL))
    }

    @Test
    fun backOnHomeAsksToLeaveAndSairFinishes() {
        show()
        // The first back on home asks before leaving rather than finishing.
        activity.onBackPressedDispatcher.onBackPressed()
        tap("Sair")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun contaOpensASettingsPageAndTheProfilesAndBackClosesThem() {
        show()
        tap("Conta")
        tap("Configurações")
        tap("Central de ajuda")
        assertTrue(settle { shown("+ Como entrar?") })
        // Each back closes one page: first help, then settings, and later the profile chooser,
        // which returns to Conta where Gerenciar lista shows.
        back()
        assertTrue(settle { !shown("+ Como entrar?") && shown("Diagnóstico do aplicativo") })
        back()
        assertTrue(settle { !shown("Diagnóstico do aplicativo") })
        tap("Trocar / gerenciar perfis")
        assertTrue(settle { shown("Quem está assistindo?") })
        back()
        assertTrue(settle { !shown("Quem está assistindo?") && shown("Gerenciar lista") })
    }

    @Test
    fun meusDownloadsOpensTheBaixarTab() {
        show()
        tap("Conta")
        tap("↓ Meus Downloads")
        // Apenas Wi-Fi marks the downloads tab.
        assertTrue(settle { shown("Apenas Wi-Fi") })
        back()
        assertTrue(settle { !shown("Apenas Wi-Fi") && shown("Órbita Notícias HD") })
    }

    @Test
    fun clearingTheListReturnsToTheWelcome() {
        show()
        tap("Conta")
        tap("Gerenciar lista")
        tap("Limpar lista")
        assertTrue(settle { shown("Bem-vindo ao ÓRBITA Player") })
        // The cleared catalogue reports no entries.
        assertEquals(0, latestSummary(store).total)
    }
}
