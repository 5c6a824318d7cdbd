/*
 * Robolectric tests of OrbitaEmbeddedVlcActivity. Each test builds the screen with open(), then
 * polls with waitUntil while the main looper advances, and pushes playback events through
 * engine.report. Results are read from the activity's state and from the Compose text that texts()
 * collects from the window. Tests annotated with AccessGrantedForTest start already past the
 * access check, while the first test goes through the real check. network() rewrites what the
 * connectivity shadow reports for the active network, and close() must tear the screen down and
 * drain GateScreen before the next test composes.
 */
package br.com.pelratro.player

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.StringReader
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.videolan.libvlc.MediaPlayer
import servers.StandIns

/**
 * Test seam, among the tests only: the access check answers as it does once the licence and the
 * list were accepted, so a test begins behind it (the licence stand-in always refuses).
 */
@Implements(OrbitaOfflineAccess::class)
internal class AccessGrantedForTest {
    /**
     * Ignores both the context and the offline flag, so every test that lists this shadow gets the
     * same granted Decision and its fixed reason, whatever the network state.
     */
    @Implementation
    fun forPlayback(context: Context, offline: Boolean) = OrbitaOfflineAccess.Decision(true, "Acesso verificado.")
}

/** The alternative player on the LibVLC stand-in (stubs/libvlc). */
@RunWith(RobolectricTestRunner::class)
class OrbitaEmbeddedVlcActivityTest {
    /**
     * The application context, used for intents, system services, stored progress and diagnostics.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set only by open(); close() checks isInitialized so teardown is skipped when a test never
     * reached open().
     */
    private lateinit var controller: ActivityController<OrbitaEmbeddedVlcActivity>

    /**
     * The URL, the kind and a fixed title go in first and extras is applied last, so a test can
     * add extras or overwrite these; setup() drives the activity through create, start and resume
     * before it is returned.
     */
    private fun open(url: String, kind: String, extras: Intent.() -> Unit = {}): OrbitaEmbeddedVlcActivity {
        val intent = Intent(context, OrbitaEmbeddedVlcActivity::class.java).putExtra(PlayerActivity.EXTRA_URL, url)
            .putExtra(PlayerActivity.EXTRA_KIND, kind).putExtra(PlayerActivity.EXTRA_TITLE, "Título").apply(extras)
        controller = Robolectric.buildActivity(OrbitaEmbeddedVlcActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * Ends the screen and lets its last work (the heartbeat's final report) come back to the main
     * thread: a main-thread dispatch left pending across tests would stall Compose in the next one.
     */
    @After
    fun close() {
        // The lifecycle calls are chained in the order pause, stop, destroy, as the activity would
        // go through them.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        GateScreen.drain()
    }

    /**
     * With validated true the capabilities carry INTERNET and VALIDATED; with false they are
     * empty. Either way they replace what the shadow reports for activeNetwork, which is how the
     * activity sees connectivity appear or go.
     */
    private fun network(validated: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (validated) listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Runs the main looper (and the frames) until [condition]; the effects' delays run in real time. */
    private fun waitUntil(what: String, seconds: Long = 5, condition: () -> Boolean) {
        // The deadline is in wall-clock time: seconds = 5 gives up after 5_000 ms of real time,
        // however far the looper clock has moved.
        val end = System.currentTimeMillis() + seconds * 1_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Each pass moves the looper clock one 16 ms frame and then sleeps 10 ms of real time,
            // so work on other threads can also progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
    }

    /**
     * Reads the tree level by level: each step takes the children of every node in the level, and
     * an empty level becomes null, which ends the sequence. The unmerged tree keeps each Text node
     * separate, multi-part text is joined with spaces, non-Compose view groups are searched
     * recursively, and any other view adds nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is RootForTest -> generateSequence(listOf(view.semanticsOwner.unmergedRootSemanticsNode)) { level -> level.flatMap(SemanticsNode::children).ifEmpty { null } }
            .flatten().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }.toList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Both the activity's flag and the engine must agree; engine!! throws if no engine has been
     * created yet.
     */
    private fun playing(activity: OrbitaEmbeddedVlcActivity) = activity.playing.value && activity.engine!!.isPlaying()

    @Test
    fun withTheLicenceRefusedTheReasonShowsAndNothingPlays() {
        StandIns.start()
        network(true)
        // The reason is taken from the same check the activity runs, so the expected text is never
        // hard-coded.
        val reason = OrbitaOfflineAccess.forPlayback(context, false).reason
        val activity = open("http://iptv.example/live/1.ts", "LIVE")
        // The 20 s allowance covers the access check's work after StandIns.start().
        waitUntil("the refusal", 20) { reason in texts(activity.window.decorView) }
        assertFalse(activity.authorized.value)
        // A null engine shows that no player was built at all after the refusal.
        assertNull(activity.engine)
    }

    @Test
    @Config(shadows = [AccessGrantedForTest::class])
    fun behindTheCheckItPlaysFromTheHandedPositionAndSavesTheProgress() {
        val url = "http://iptv.example/movie/7.mp4"
        val activity = open(url, "MOVIE") { putExtra(PlayerActivity.EXTRA_START_POSITION, 90_000L) }
        waitUntil("playback") { activity.engine?.isPlaying() == true }
        val engine = activity.engine!!
        assertTrue(activity.playing.value && engine.videoLayout != null)
        // The engine must report the 90_000 ms start position that was handed in through
        // EXTRA_START_POSITION.
        assertEquals(90_000L, engine.getTime())
        // A one-hour length and a 120_000 ms time are reported; pausing and stopping the
        // controller must then store that position under the URL and stop the engine.
        engine.length = 3_600_000L
        engine.report(MediaPlayer.Event.TimeChanged, 120_000L)
        controller.pause().stop()
        assertEquals(120_000L, PlaybackProgress.read(context, url)?.positionMs)
        assertFalse(engine.isPlaying())
    }

    @Test
    @Config(shadows = [AccessGrantedForTest::class])
    fun aLiveChannelThatEndsUnexpectedlyIsReconnected() {
        network(true)
        val activity = open("http://iptv.example/live/1.ts", "LIVE")
        waitUntil("playback") { activity.engine?.isPlaying() == true }
        // On a LIVE title an EndReached event counts as an unexpected stop: the flag is set and
        // playing is cleared at once.
        activity.engine!!.report(MediaPlayer.Event.EndReached)
        assertTrue(activity.unexpectedLiveStop && !activity.playing.value)
        // VlcLiveRecoveryPolicy retries an unexpected stop at once, on the loop's next 5 s pass.
        waitUntil("the reconnection", 10) { activity.engine!!.starts == 2 && playing(activity) }
        assertFalse(activity.unexpectedLiveStop)
    }

    @Test
    @Config(shadows = [AccessGrantedForTest::class])
    fun aNetworkLossIsRecoveredAtTheSamePositionAtMostThreeTimes() {
        val activity = open("http://iptv.example/movie/7.mp4", "MOVIE")
        waitUntil("playback") { activity.engine?.isPlaying() == true }
        val engine = activity.engine!!
        // Each round reports 30_000 ms, drops the network and raises an error, which sets
        // lostNetwork at once; the network then returns. Rounds 1 to 3 must resume at 30_000 ms,
        // while round 4 only clears lostNetwork and does not play.
        for (loss in 1..4) {
            engine.report(MediaPlayer.Event.TimeChanged, 30_000L)
            network(false)
            engine.report(MediaPlayer.Event.EncounteredError)
            assertTrue(activity.lostNetwork)
            network(true)
            waitUntil("recovery $loss") { !activity.lostNetwork }
            if (loss <= 3) {
                waitUntil("playback again") { playing(activity) }
                assertEquals(30_000L, engine.getTime())
            }
        }
        // 4 starts is the first start plus the three recoveries; the fourth loss adds none, and
        // networkRecoveryCount stops at 3.
        assertEquals(4, engine.starts)
        assertFalse(activity.playing.value)
        assertEquals(3, activity.networkRecoveryCount)
    }

    @Test
    @Config(shadows = [AccessGrantedForTest::class])
    fun anEngineFailureIsShownAndRecordedForTheDiagnosticsPage() {
        network(true)
        // EXTRA_PREVIOUS_HTTP_STATUS carries the 503 that the earlier player saw into the error
        // message this screen builds.
        val activity = open("http://iptv.example/movie/7.mp4", "MOVIE") { putExtra(PlayerActivity.EXTRA_PREVIOUS_HTTP_STATUS, 503) }
        waitUntil("playback") { activity.engine?.isPlaying() == true }
        activity.engine!!.report(MediaPlayer.Event.EncounteredError)
        // The shown message, its Media3 part and the diagnostics' lastHttpError must all come from
        // VlcFailureRules.message(503).
        assertEquals(VlcFailureRules.message(503), activity.message.value)
        assertTrue(activity.message.value!!.contains("Media3: HTTP 503."))
        assertEquals(VlcFailureRules.message(503), OrbitaDiagnostics.collect(context).lastHttpError)
    }

    @Test
    @Config(shadows = [AccessGrantedForTest::class])
    fun theNextEpisodeOpensAfterTheCountdown() {
        M3uStorage(context).use {
            // Two consecutive episodes of one show are imported and the storage is closed by use,
            // so the screen finds episode 2 as the next one of episode 1.
            it.import(StringReader("#EXTM3U\n#EXTINF:-1 group-title=\"Séries\",Lost S01E01\nhttp://iptv.example/series/1.mkv\n#EXTINF:-1 group-title=\"Séries\",Lost S01E02\nhttp://iptv.example/series/2.mkv\n"), null, "Teste", "")
        }
        val activity = open("http://iptv.example/series/1.mkv", "SERIES")
        waitUntil("playback") { activity.engine?.isPlaying() == true }
        activity.engine!!.report(MediaPlayer.Event.EndReached)
        // EndReached on a SERIES title starts the countdown, whose text begins with "Próximo
        // episódio em".
        waitUntil("the countdown") { texts(activity.window.decorView).any { it.startsWith("Próximo episódio em") } }
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity can still
        // take it below.
        waitUntil("the next episode", 12) { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        // The next episode opens in PlayerActivity, not in this screen.
        assertEquals(PlayerActivity::class.java.name, next.component?.className)
        assertEquals("http://iptv.example/series/2.mkv", next.getStringExtra(PlayerActivity.EXTRA_URL))
        assertTrue(activity.isFinishing)
    }
}
