/*
 * Feeds a small playlist through M3uParser.parseEach and checks three things: the entries it
 * emits, the guide address it hands to onHeader, and the kind MediaClassifier gives each entry.
 * The entry whose address cannot be parsed is expected to be dropped, leaving four.
 */
package br.com.pelratro.player

import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {
    private val playlist = """
        #EXTM3U url-tvg="http://iptv.example/xmltv.php,http://other.example/guide.xml"
        #EXTINF:-1 tvg-id="globo.br" tvg-logo="http://img.example/globo.png" group-title="Canais, Abertos",Globo HD
        http://iptv.example/live/user/pass/1.ts
        #EXTINF:-1 group-title="Filmes",O Filme (2020)
        movies/2.mp4
        #EXTINF:-1 group-title="Séries",Lost S01E02
        http://iptv.example/series/user/pass/3.mkv
        #EXTINF:-1,Sem URL válida
        ht!tp://broken line
        #EXTINF:-1,Canal Solto
        http://iptv.example/hls/4.m3u8
    """.trimIndent()

    @Test
    fun parsesEntriesGroupsAndGuideAndSkipsAMalformedLine() {
        var guide = ""
        val entries = mutableListOf<M3uEntry>()
        M3uParser.parseEach(playlist.reader(), "http://iptv.example/get.php", onHeader = { guide = it }) { entries += it }

        // The header names two guides separated by a comma, and only the first reaches onHeader.
        assertEquals("http://iptv.example/xmltv.php", guide)
        assertEquals(listOf("Globo HD", "O Filme (2020)", "Lost S01E02", "Canal Solto"), entries.map { it.name })
        // The comma inside the quoted group-title stays part of the group. An entry with no
        // group-title gets Sem categoria.
        assertEquals(listOf("Canais, Abertos", "Filmes", "Séries", "Sem categoria"), entries.map { it.group })
        assertEquals("http://iptv.example/movies/2.mp4", entries[1].url)
        assertEquals("globo.br", entries[0].tvgId)
        assertEquals("http://img.example/globo.png", entries[0].logo)
        // The classifier sorts what the import will store under each tab.
        assertEquals(
            listOf(MediaKind.LIVE, MediaKind.MOVIE, MediaKind.SERIES, MediaKind.LIVE),
            entries.map(MediaClassifier::classify)
        )
    }
}
