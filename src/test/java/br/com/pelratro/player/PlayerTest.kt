/*
 * Robolectric tests of PlayerActivity. Before each test the keystore replacement is installed and
 * StandIns.start() runs. open() records every controller in opened and points screen at the newest
 * activity, and roots(), texts() and click() always read that screen plus any dialog that is
 * showing. In this setup the licence check refuses, so tests that need a player call
 * behindTheCheck, which composes StreamPlayback directly. waitUntil moves the looper one frame at
 * a time while the player's threads run in real time, and closeScreens tears every opened screen
 * down.
 */
package br.com.pelratro.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import servers.StandIns
import stubs.keystore.AndroidKeyStoreStandIn

/** The player through PlayerActivity; media from the IPTV stand-in (sample audio, or the error a title names). */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A live URL that these tests expect to answer with HTTP 503.
     */
    private val live503 = "${StandIns.IPTV}/live/demo/demo123/104.ts"

    @Before
    fun standIns() {
        AndroidKeyStoreStandIn.install()
        StandIns.start()
    }

    @Test
    fun withTheLicenceRefusedThePlayerShowsTheReasonAndLoadsNothing() {
        val reason = OrbitaOfflineAccess.forPlayback(context, false).reason
        // The refused check must leave no PlayerView in the window, and "Fechar vídeo" must finish
        // the activity.
        val activity = open(intent("${StandIns.IPTV}/movie/demo/demo123/201.mp4", "MOVIE"))
        waitUntil("the refusal") { reason in texts() }
        assertNull(findPlayerView(activity.window.decorView))
        click("Fechar vídeo")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theKidsAndProfileGatesRefuseWhatTheyMust() {
        // Profiles.add returns the new profile and select makes it current, so the gates check it
        // from the next open() on.
        Profiles.select(context, Profiles.add(context, "Kids", ProfileAudience.INFANTIL).id)
        // Each refused screen finishes during setup(), so isFinishing is true as soon as open()
        // returns.
        assertTrue(open(intent("http://h/terror.mp4", "MOVIE", "Noite do Terror", "Filmes Terror")).isFinishing)
        assertEquals("Conteúdo indisponível no perfil infantil", ShadowToast.getTextOfLatestToast())
        // A kids profile needs a known kind, even for a kids title.
        assertTrue(open(intent("http://h/desenho.mp4", "", "Desenhos Kids", "Infantil")).isFinishing)
        // A second profile with the ADOLESCENTE audience refuses an adult group with a different
        // toast from the kids one.
        Profiles.select(context, Profiles.add(context, "Teen", ProfileAudience.ADOLESCENTE).id)
        assertTrue(open(intent("http://h/x.mp4", "MOVIE", "Filme XXX", "Adultos")).isFinishing)
        assertEquals("Conteúdo indisponível para este perfil.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anAdultTitleWaitsForThePinAndCancellingCloses() {
        // The lock makes an adult title ask for the PIN before anything plays.
        ParentalControl.lock()
        val cancelled = open(intent("http://h/a.ts", "LIVE", "Canal XXX", "Adultos"))
        assertTrue("Conteúdo protegido (+18)" in texts())
        click("Cancelar")
        assertTrue(cancelled.isFinishing)
        open(intent("http://h/a.ts", "LIVE", "Canal XXX", "Adultos"))
        // While the PIN is asked, the access check's message is not on screen yet.
        assertFalse(texts().any { "Verificando acesso" in it })
        // roots() includes the showing dialog, so the first node with a SetText action is the PIN
        // field wherever it sits.
        val field = roots().flatMap(::nodes).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("0000"))
        // A settle lets Compose take in the new text before Liberar is clicked.
        settle()
        click("Liberar")
        assertFalse("Conteúdo protegido (+18)" in texts())
        assertTrue(ParentalControl.unlocked())
    }

    @Test
    fun behindTheCheckAVodResumesAtItsBookmarkAndSavesProgressOnClose() {
        val url = "${StandIns.IPTV}/movie/demo/demo123/202.mkv"
        // The bookmark is 30_000 ms of a 120_000 ms title, which the screen shows as "Continuando
        // de 00:30".
        PlaybackProgress.savePosition(context, url, 30_000, 120_000)
        val activity = open(intent(url, "MOVIE"))
        behindTheCheck(activity, url, vod = true)
        val player = playerOf(activity)
        waitUntil("the title to load") { player.duration == 120_000L }
        // Robolectric plays the title far faster than real time, to its end (which clears the bookmark): hold it paused.
        player.pause()
        // The position may have moved up to a second past the bookmark before the pause.
        assertTrue(player.currentPosition in 30_000L..31_000L)
        assertTrue("Continuando de 00:30" in texts() && "Reproduzir do início" in texts())
        click("10s ↻")
        // This test opened one screen only; destroying it is what writes the progress read below.
        opened.single().pause().stop().destroy()
        val saved = PlaybackProgress.read(context, url)!!
        // 30 s plus the 10 s skip gives 40 s; up to 10 s more is allowed for play between the
        // click and the teardown.
        assertTrue(saved.positionMs in 40_000L..50_000L)
        assertEquals(120_000L, saved.durationMs)
    }

    @Test
    fun behindTheCheckA503IsRetriedAsTheRulesSayThenShownAndALiveOneHandsOffWithTheSameExtras() {
        val reason = OrbitaOfflineAccess.forPlayback(context, false).reason
        // The same 503 URL runs once as MOVIE and once as LIVE: both retry twice, then the MOVIE
        // shows its last error and the LIVE hands off.
        for (vod in listOf(true, false)) {
            val activity = open(intent(live503, if (vod) "MOVIE" else "LIVE", "Canal Fora do Ar", "Canais | Notícias").putExtra(PlayerActivity.EXTRA_TVG_ID, "fora.do.ar"))
            behindTheCheck(activity, live503, vod, "Canal Fora do Ar")
            for (attempt in 1..2) {
                // Each attempt's text combines StreamHttpDiagnostics.describe(503) with "Tentativa
                // n/2".
                waitUntil("error $attempt") { "${StreamHttpDiagnostics.describe(503)} Tentativa $attempt/2 em instantes." in texts() }
                assertTrue(StreamHttpDiagnostics.recoveryHint(503) in texts())
                // The retry asks for access again first, and the licence refuses it: the test prepares in its place.
                if (attempt == 1) waitUntil("the retry's licence check") { reason in texts() }
                playerOf(activity).prepare()
            }
            if (vod) {
                waitUntil("the last error") { StreamHttpDiagnostics.describe(503) in texts() }
                // Nothing is started for VOD: the failure stays on this screen.
                assertNull(shadowOf(activity).nextStartedActivity)
                continue
            }
            waitUntil("the hand-off") { activity.isFinishing }
            val handOff = shadowOf(activity).nextStartedActivity
            // The class name is written out, and every string extra plus the 503 status must carry
            // over unchanged.
            assertEquals("br.com.pelratro.player.OrbitaEmbeddedVlcActivity", handOff.component!!.className)
            for (key in listOf(PlayerActivity.EXTRA_URL, PlayerActivity.EXTRA_TITLE, PlayerActivity.EXTRA_GROUP, PlayerActivity.EXTRA_KIND, PlayerActivity.EXTRA_TVG_ID)) {
                assertEquals(activity.intent.getStringExtra(key), handOff.getStringExtra(key))
            }
            assertEquals(503, handOff.getIntExtra(PlayerActivity.EXTRA_PREVIOUS_HTTP_STATUS, 0))
        }
    }

    @Test
    fun behindTheCheckTheNextEpisodeCountdownOpensTheNextEpisode() {
        // The two URLs are episodes 1 and 2 of the same show in the list imported below.
        val (first, second) = listOf(3011, 3012).map { "${StandIns.IPTV}/series/demo/demo123/$it.mp4" }
        val list = "#EXTM3U\n#EXTINF:-1 group-title=\"Séries | Drama\",Maré Alta S01E01\n$first\n#EXTINF:-1 group-title=\"Séries | Drama\",Maré Alta S01E02\n$second\n"
        M3uStorage(context).use { it.import(list.reader(), "lista", "Lista", "lista") }
        val activity = open(intent(first, "SERIES", "Maré Alta S01E01", "Séries | Drama"))
        behindTheCheck(activity, first, vod = true, "Maré Alta S01E01")
        waitUntil("the next episode") { "Próximo episódio ›" in texts() }
        // The half-second sample may have ended before the next episode was known, and then nothing counts down: play it again.
        playerOf(activity).seekTo(0)
        waitUntil("the countdown") { texts().any { it.startsWith("Próximo episódio em") } }
        // Finishing is the sign that the next episode's intent was started.
        waitUntil("the next episode to open") { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        // The next screen gets episode 2's URL with kind SERIES and its own title.
        assertEquals(second to "SERIES", next.getStringExtra(PlayerActivity.EXTRA_URL) to next.getStringExtra(PlayerActivity.EXTRA_KIND))
        assertEquals("Maré Alta S01E02", next.getStringExtra(PlayerActivity.EXTRA_TITLE))
    }

    @Test
    fun deletingTheDefaultProfileDropsItsBareKeysOnly() {
        // Progress is stored once under the default profile (30 s) and once under Outro (40 s),
        // for the same URL.
        val other = Profiles.add(context, "Outro")
        PlaybackProgress.savePosition(context, "http://h/a.mp4", 30_000, 120_000)
        Profiles.select(context, other.id)
        PlaybackProgress.savePosition(context, "http://h/a.mp4", 40_000, 120_000)
        PlaybackProgress.deleteProfile(context, "default")
        // Outro's 40 s must survive the deletion, while the default profile's 30 s is gone once
        // default is selected again.
        assertEquals(40_000L, PlaybackProgress.read(context, "http://h/a.mp4")?.positionMs)
        Profiles.select(context, "default")
        assertNull(PlaybackProgress.read(context, "http://h/a.mp4"))
    }

    /**
     * The screen last opened; every reading helper looks at it, so a helper called before open()
     * throws.
     */
    private lateinit var screen: Activity

    private fun intent(url: String, kind: String, title: String = "Filme", group: String = "Filmes") =
        Intent(context, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_URL, url).putExtra(PlayerActivity.EXTRA_KIND, kind)
            .putExtra(PlayerActivity.EXTRA_TITLE, title).putExtra(PlayerActivity.EXTRA_GROUP, group)

    /**
     * Several tests open more than one screen, and all of them must be torn down after the test.
     */
    private val opened = mutableListOf<ActivityController<PlayerActivity>>()

    private fun open(intent: Intent): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().also(opened::add).get().also { screen = it }

    /**
     * Closes the screens and runs what they left on the main looper, until their background work is back: Robolectric
     * drops that queue after a test, and a dropped callback of Compose's one AndroidUiDispatcher would stop every later composition in this JVM.
     */
    @After
    fun closeScreens() {
        // runCatching keeps one failing teardown from skipping the others and GateScreen.drain().
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        GateScreen.drain()
    }

    /** Test seam: composes what StreamPlayer shows once access is granted; the controls stay up. */
    private fun behindTheCheck(activity: PlayerActivity, url: String, vod: Boolean, title: String = "Filme") {
        // Replaces whatever the activity composed after its refused check with StreamPlayback for
        // the given URL, title and vod flag.
        activity.setContent { StreamPlayback(activity, url, title, "", "", vod, "", null) }
        waitUntil("the player") { findPlayerView(activity.window.decorView) != null }
        // A timeout of 0 keeps Media3's controller from hiding itself, so its controls stay on
        // screen for click().
        findPlayerView(activity.window.decorView)!!.apply { controllerShowTimeoutMs = 0; showController() }
        settle()
    }

    /**
     * One 16 ms frame of the main looper clock.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

    /** Advances the looper clock in small steps while the player's threads work in real time. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        // At most 3_000 passes of one frame plus a 5 ms sleep, so the limit is at least 15 s of
        // real time; the error lists what the screen showed.
        repeat(3_000) { if (condition()) return; settle(); Thread.sleep(5) }
        throw AssertionError("timed out waiting for $what; screen: ${texts()}")
    }

    /**
     * A dialog is searched only while it is showing, so one that has been dismissed is never
     * clicked.
     */
    private fun roots(): List<View> = listOf(screen.window.decorView) +
        listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    /**
     * Uses the merged tree, so a button's label sits on the node that holds its click action.
     */
    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is RootForTest -> generateSequence(listOf(view.semanticsOwner.rootSemanticsNode)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten().toList()
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ").orEmpty()
    /**
     * Blank texts are dropped, so texts() lists only visible words.
     */
    private fun texts() = roots().flatMap(::nodes).map { it.text() }.filter { it.isNotBlank() }

    private fun click(label: String) {
        // The label only has to be contained in the node's text, and the first clickable match
        // breadth-first wins; if nothing matches, first() throws.
        roots().flatMap(::nodes).first { label in it.text() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /**
     * Depth-first search that returns the first PlayerView in the hierarchy, or null.
     */
    private fun findPlayerView(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findPlayerView(group.getChildAt(it)) } }

    /**
     * Throws if no PlayerView exists or if its player is not an ExoPlayer.
     */
    private fun playerOf(activity: Activity) = findPlayerView(activity.window.decorView)!!.player as ExoPlayer
}
