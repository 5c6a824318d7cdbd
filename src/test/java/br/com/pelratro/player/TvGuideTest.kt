package br.com.pelratro.player

import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import servers.StandIns
import stubs.keystore.AndroidKeyStoreStandIn

/** The TV guide over a list of 23 live channels whose now/next come from the IPTV stand-in's XMLTV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h8000dp")
class TvGuideTest {
    private val app = RuntimeEnvironment.getApplication()
    private val epg = "${StandIns.IPTV}/m3u/guia.xml.gz"
    /**
     * Channel i gets ids[i % 3], so ids repeat: Canal 01 is orbita.esportes, Canal 02 planeta.kids
     * and Canal 03 orbita.noticias.
     */
    private val ids = listOf("orbita.noticias", "orbita.esportes", "planeta.kids")

    @After
    fun close() = ComposeProbe.closeAll()

    @Before
    fun catalogue() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
        // The same three streams again and again, as lists put one stream in several groups.
        val list = StringBuilder("#EXTM3U\n")
        (1..22).forEach { i ->
            list.append("#EXTINF:-1 tvg-id=\"${ids[i % 3]}\" group-title=\"Canais\",Canal %02d\n".format(i))
                .append("${StandIns.IPTV}/live/demo/demo123/10${i % 3 + 1}.ts\n")
            // After Canal 02 one more channel goes into the Adultos group, bringing the list to 22
            // + 1 = 23. It reuses stream 102.
            if (i == 2) list.append("#EXTINF:-1 tvg-id=\"orbita.esportes\" group-title=\"Adultos\",Canal Adulto\n${StandIns.IPTV}/live/demo/demo123/102.ts\n")
        }
        val source = "${StandIns.IPTV}/m3u/canais.m3u"
        M3uStorage(app).use { it.import(list.toString().reader(), source, "Canais", source) }
    }

    @Test
    fun guidePagesTwentyChannelsWithNowAndNextAndHidesALockedAdultChannel() {
        ParentalControl.lock()
        val guide = ComposeProbe { TvGuideScreen(epg) {} }
        // 23 channels in pages of 20: the first page is 1–20, the second 21–23.
        guide.shows("1–20 de 23 canais")
        // The count is 19, not 20. The locked adult row takes third place on the first page and
        // shows no now/next, so that page holds Canal 01–19 plus that row.
        guide.until("now/next of every open row") { guide.texts().count { it.startsWith("A seguir ") } == 19 }
        val texts = guide.texts()
        assertTrue("Canal 19" in texts && "Canal 20" !in texts)
        assertTrue("🔒 Canal protegido" in texts && "Canal Adulto" !in texts)
        assertEquals(19, texts.count { "% exibido  •  " in it && it.endsWith(" min restantes") })
        val noticias = runBlocking { XmlTvGuide.lookup(epg, "orbita.noticias", "") }
        // The expected lines are built from XmlTvGuide.lookup with HH:mm in pt-BR, so they follow
        // whatever programme is current when the test runs.
        val time = SimpleDateFormat("HH:mm", Locale("pt", "BR"))
        val now = noticias.current!!
        assertTrue("Agora ${time.format(now.start)}–${time.format(now.end)}: ${now.title}" in texts)
        assertTrue("A seguir ${time.format(noticias.next!!.start)}: ${noticias.next!!.title}" in texts)

        guide.click("Próximos ›")
        guide.shows("21–23 de 23 canais")
        guide.shows("Canal 22")
        assertFalse("Canal 01" in guide.texts())
    }

    @Test
    fun tapPlaysInlineThenFullScreenAndAnAdultChannelAsksForThePin() {
        ParentalControl.lock()
        val guide = ComposeProbe { TvGuideScreen(epg) {} }
        guide.shows("Canal 01")
        guide.click("Canal 01")
        guide.shows("Tela cheia")
        guide.click("Tela cheia")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        // Canal 01 plays stream 102 (index 1 gives suffix 1 % 3 + 1 = 2). It is passed to
        // PlayerActivity with the kind LIVE, its title and the guide's EPG URL.
        assertEquals("${StandIns.IPTV}/live/demo/demo123/102.ts" to "LIVE", started.getStringExtra("orbita.stream.url") to started.getStringExtra("orbita.stream.kind"))
        assertEquals("Canal 01" to epg, started.getStringExtra("orbita.stream.title") to started.getStringExtra("orbita.stream.epgUrl"))
        // Going full screen leaves the inline player, so its button is gone.
        assertFalse("Tela cheia" in guide.texts())

        guide.click("🔒 Canal protegido")
        guide.shows("Conteúdo protegido (+18)")
        assertFalse("Tela cheia" in guide.texts())
        // "1234" is refused and "0000" unlocks, since this test sets no custom PIN.
        guide.type("1234")
        guide.click("Liberar")
        guide.shows("PIN incorreto.")
        assertFalse("Tela cheia" in guide.texts())
        guide.type("0000")
        guide.click("Liberar")
        guide.shows("Tela cheia")
        assertTrue("Canal Adulto" in guide.texts())
    }
}
