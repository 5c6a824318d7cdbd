package br.com.pelratro.player

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.StandIns

/** A plain M3U list, its XMLTV guide and its media on the IPTV provider (http://iptv.example:8080). */
@RunWith(RobolectricTestRunner::class)
class IptvSourceTest {
    private val list = "${StandIns.IPTV}/m3u/lista.m3u?username=demo&password=demo123"

    @Before fun standIns() = StandIns.start()

    @Test
    fun listIsFetchedThenAnswered304OnItsEtag() {
        var guide = ""
        val first = M3uLoader.fetch(list)
        // parseEach passes the header's guide URL to onHeader and returns the entry count; the
        // per-entry callback does nothing, and use closes the fetch result.
        val count = first.use { M3uParser.parseEach(it.stream!!.reader(), list, onHeader = { guide = it }) {} }
        assertEquals(7, count)
        assertEquals("${StandIns.IPTV}/m3u/guia.xml.gz", guide)

        // Sending back the first ETag and Last-Modified must get a not-modified answer carrying
        // the same ETag.
        val again = M3uLoader.fetch(list, first.etag, first.lastModified)
        assertTrue(again.notModified)
        assertEquals(first.etag, again.etag)

        // A wrong password gets HTTP 401, which fetch reports as an IllegalArgumentException with
        // this message.
        val refused = assertThrows(IllegalArgumentException::class.java) { M3uLoader.fetch(list.replace("demo123", "errada")) }
        assertEquals("Servidor retornou HTTP 401. Confira a origem da lista.", refused.message)
    }

    @Test
    fun guideGivesNowAndNextOfAChannel() {
        // now is read before the lookup, so the current programme must span the real clock.
        val now = System.currentTimeMillis()
        val epg = runBlocking { XmlTvGuide.lookup("${StandIns.IPTV}/m3u/guia.xml.gz", "", "PLANETA KIDS") }
        val current = epg.current!!
        assertTrue(epg.channelFound && current.start <= now && current.end > now)
        // The next programme starts exactly when the current one ends.
        assertEquals(current.end, epg.next!!.start)
        // Which of the three titles is current depends on the time the test runs.
        assertTrue(current.title in setOf("Desenhos da Manhã", "Turma do Quintal", "Hora da História"))
        // An unknown id and name report channelFound as false.
        assertFalse(runBlocking { XmlTvGuide.lookup("${StandIns.IPTV}/m3u/guia.xml.gz", "nenhum.canal", "Nenhum") }.channelFound)
    }

    @Test
    fun probeTellsAWorkingStreamFromAFailingOne() {
        assertEquals(206, M3uSourceProbe.check("${StandIns.IPTV}/live/demo/demo123/101.ts"))
        val failing = M3uSourceProbe.check("${StandIns.IPTV}/live/demo/demo123/104.ts")
        assertEquals("A origem respondeu HTTP 503.", M3uSourceProbe.describeHttp(failing))
    }
}
