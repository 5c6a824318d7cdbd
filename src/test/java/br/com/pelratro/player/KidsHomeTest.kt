package br.com.pelratro.player

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.work.testing.WorkManagerTestInitHelper
import br.com.pelratro.player.GateScreen.await
import br.com.pelratro.player.GateScreen.click
import br.com.pelratro.player.GateScreen.settle
import br.com.pelratro.player.GateScreen.texts
import br.com.pelratro.player.GateScreen.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servers.StandIns
import stubs.keystore.AndroidKeyStoreStandIn

/** The main shell with an infantil profile active: the kids home in place of the adult tabs. */
@RunWith(RobolectricTestRunner::class)
class KidsHomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val playlist = """
        #EXTM3U url-tvg="${StandIns.IPTV}/m3u/guia.xml.gz"
        #EXTINF:-1 tvg-id="planeta.kids" group-title="Canais | Infantil",Planeta Kids
        ${StandIns.IPTV}/live/demo/demo123/103.ts
        #EXTINF:-1 group-title="Séries | Infantil",Turma do Quintal S01E01
        ${StandIns.IPTV}/series/demo/demo123/3111.mp4
        #EXTINF:-1 group-title="Filmes | Infantil",Noite Proibida 18+
        ${StandIns.IPTV}/movie/demo/demo123/290.mp4
        #EXTINF:-1 group-title="Filmes | Drama",A Última Estação (2019)
        ${StandIns.IPTV}/movie/demo/demo123/201.mp4
    """.trimIndent()
    private lateinit var store: M3uStorage

    @Before
    fun open() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ParentalControl.lock()
        ParentalControl.setPin(app, "2468")
        Profiles.select(app, Profiles.add(app, "Léo", ProfileAudience.INFANTIL).id)
        store = M3uStorage(app)
        store.import(playlist.reader(), null, "Lista", "${StandIns.IPTV}/get.php")
        // A favourite of the child's that the kids rules refuse: the guard keeps it off the shelves.
        store.toggleFavorite(M3uEntry("Noite Proibida 18+", "Filmes | Infantil", "${StandIns.IPTV}/movie/demo/demo123/290.mp4"))
    }

    private lateinit var screen: ComponentActivity

    // The posters' and the guide's lookups finish and their frames run before the next test: a
    // dispatch still pending when Robolectric clears the main looper leaves Compose's main dispatcher
    // stuck, and the next test's shell would never recompose.
    @After
    fun close() {
        screen.settle(2000)
        store.close()
    }

    /** OrbitaMainShell as the start gate hosts it once the profile is chosen. */
    private fun show(): ComponentActivity {
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        return screen.apply {
            setContent {
                OrbitaMainShell(store, remember { mutableStateOf(store.summary()) }, remember { mutableIntStateOf(0) }, remember { mutableStateOf(null) }, {}) {}
            }
            await("Planeta Kids")
        }
    }

    @Test
    fun kidsHomeShowsOnlyWhatTheKidsRulesAllow() {
        val screen = show()
        screen.await("Turma do Quintal")
        assertTrue("ÓRBITA KIDS" in screen.texts())
        assertFalse(screen.texts().any { "Noite Proibida" in it || "Última Estação" in it })
        // The adult tabs are not there.
        assertFalse("Início" in screen.texts())
    }

    @Test
    fun kidsChannelShowsNowAndNextFromTheGuide() {
        val screen = show()
        val schedule = listOf("Desenhos da Manhã", "Turma do Quintal", "Hora da História")
        repeat(120) { if (screen.texts().none { it.startsWith("Agora: ") }) screen.settle(250) }
        // The stand-in's guide repeats the channel's schedule, a programme each half hour.
        val now = schedule.indexOfFirst { "Agora: $it" in screen.texts() }
        assertTrue("no now line: ${screen.texts()}", now >= 0)
        assertTrue("A seguir: ${schedule[(now + 1) % 3]}" in screen.texts())
    }

    @Test
    fun openingAKidsEpisodeStartsThePlayerWithItsKind() {
        val screen = show()
        screen.click("Turma do Quintal")
        screen.await("Turma do Quintal S01E01")
        screen.click("Turma do Quintal S01E01")
        screen.click("▶ Assistir")
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals("${StandIns.IPTV}/series/demo/demo123/3111.mp4", started.getStringExtra(PlayerActivity.EXTRA_URL))
        assertEquals("SERIES", started.getStringExtra(PlayerActivity.EXTRA_KIND))
    }

    @Test
    fun switchingToAnAdultProfileAsksForTheParentalPin() {
        val screen = show()
        screen.click("Trocar perfil")
        screen.click("Perfil 1")
        assertTrue("Autorização parental" in screen.texts())
        assertEquals("Léo", Profiles.active(app).name)
        screen.type("PIN", "2468")
        screen.click("Liberar")
        screen.await("Início")
        assertEquals("Perfil 1", Profiles.active(app).name)
        assertFalse("ÓRBITA KIDS" in screen.texts())
    }
}
