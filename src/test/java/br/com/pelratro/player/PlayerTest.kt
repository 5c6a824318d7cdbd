package br.com.pelratro.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun withTheLicenceRefusedThePlayerShowsTheReasonAndLoadsNothing() {
        val reason = OrbitaOfflineAccess.forPlayback(context, false).reason
        val activity = open(intent("http://127.0.0.1:9/filme.mp4", "MOVIE"))
        waitUntil("the refusal") { reason in texts() }
        assertNull(findPlayerView(activity.window.decorView))
        click("Fechar vídeo")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theKidsAndProfileGatesRefuseWhatTheyMust() {
        Profiles.select(context, Profiles.add(context, "Kids", ProfileAudience.INFANTIL).id)
        val kids = open(intent("http://127.0.0.1:9/terror.mp4", "MOVIE", "Noite do Terror", "Filmes Terror"))
        assertTrue(kids.isFinishing)
        assertEquals("Conteúdo indisponível no perfil infantil", ShadowToast.getTextOfLatestToast())
        // A kids profile needs a known kind, even for a kids title.
        assertTrue(open(intent("http://127.0.0.1:9/desenho.mp4", "", "Desenhos Kids", "Infantil")).isFinishing)
        Profiles.select(context, Profiles.add(context, "Teen", ProfileAudience.ADOLESCENTE).id)
        assertTrue(open(intent("http://127.0.0.1:9/x.mp4", "MOVIE", "Filme XXX", "Adultos")).isFinishing)
        assertEquals("Conteúdo indisponível para este perfil.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anAdultTitleWaitsForThePinAndCancellingCloses() {
        ParentalControl.lock()
        val cancelled = open(intent("http://127.0.0.1:9/a.mp4", "LIVE", "Canal XXX", "Adultos"))
        assertTrue("Conteúdo protegido (+18)" in texts())
        click("Cancelar")
        assertTrue(cancelled.isFinishing)
        open(intent("http://127.0.0.1:9/a.mp4", "LIVE", "Canal XXX", "Adultos"))
        assertFalse(texts().any { "Verificando acesso" in it })
        val field = roots().flatMap(::nodes).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("0000"))
        settle()
        click("Liberar")
        assertFalse("Conteúdo protegido (+18)" in texts())
        assertTrue(ParentalControl.unlocked())
    }

    @Test
    fun deletingTheDefaultProfileDropsItsBareKeysOnly() {
        val other = Profiles.add(context, "Outro")
        PlaybackProgress.savePosition(context, "http://h/a.mp4", 30_000, 120_000)
        Profiles.select(context, other.id)
        PlaybackProgress.savePosition(context, "http://h/a.mp4", 40_000, 120_000)
        PlaybackProgress.deleteProfile(context, "default")
        assertEquals(40_000L, PlaybackProgress.read(context, "http://h/a.mp4")?.positionMs)
        Profiles.select(context, "default")
        assertNull(PlaybackProgress.read(context, "http://h/a.mp4"))
    }

    private fun intent(url: String, kind: String, title: String = "Filme", group: String = "Filmes") =
        Intent(context, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_URL, url).putExtra(PlayerActivity.EXTRA_KIND, kind)
            .putExtra(PlayerActivity.EXTRA_TITLE, title).putExtra(PlayerActivity.EXTRA_GROUP, group)

    private fun open(intent: Intent): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get().also { screen = it }

    /** Test seam: composes what StreamPlayer shows once access is granted, skipping the check. */
    private fun behindTheCheck(activity: PlayerActivity, url: String, vod: Boolean, title: String = "Filme") {
        activity.setContent { StreamPlayback(activity, url, title, "", "", vod, "", null) }
        settle()
    }

    private fun settle(ms: Long = 16) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(600) { if (condition()) return; settle(); Thread.sleep(5) }
        throw AssertionError("timed out waiting for $what; screen: ${texts()}")
    }

    private lateinit var screen: Activity
    private fun roots(): List<View> = listOf(screen.window.decorView) + listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is RootForTest -> generateSequence(listOf(view.semanticsOwner.rootSemanticsNode)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten().toList()
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ").orEmpty()
    private fun texts() = roots().flatMap(::nodes).map { it.text() }.filter { it.isNotBlank() }

    private fun click(label: String) {
        val node = roots().flatMap(::nodes).first { label in it.text() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun findPlayerView(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findPlayerView(group.getChildAt(it)) } }
    private fun playerOf(activity: Activity) = findPlayerView(activity.window.decorView)!!.player as ExoPlayer
}
