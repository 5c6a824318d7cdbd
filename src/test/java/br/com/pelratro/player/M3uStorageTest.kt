package br.com.pelratro.player

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class M3uStorageTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Carries a username and password in its query, which is why the stored copy is checked for
     * sealing below.
     */
    private val source = "http://iptv.example/get.php?username=u&password=p&type=m3u_plus"
    private val playlist = """
        #EXTM3U url-tvg="http://iptv.example/xmltv.php?username=u&password=p"
        #EXTINF:-1 tvg-id="globo" group-title="Canais Abertos",Globo HD
        http://iptv.example/live/u/p/1.ts
        #EXTINF:-1 group-title="Canais Kids",Cartoon Kids
        http://iptv.example/live/u/p/2.ts
        #EXTINF:-1 group-title="Filmes Ação",Matrix (1999)
        http://iptv.example/movie/u/p/10.mp4
        #EXTINF:-1 group-title="Filmes Kids",Toy Story
        http://iptv.example/movie/u/p/11.mp4
        #EXTINF:-1 group-title="Filmes Kids",Aventura Sombria +14
        http://iptv.example/movie/u/p/12.mp4
        #EXTINF:-1 group-title="Adultos",Proibido
        http://iptv.example/movie/u/p/13.mp4
        #EXTINF:-1 group-title="Séries Drama",Lost S01E02
        http://iptv.example/series/u/p/20.mkv
        #EXTINF:-1 group-title="Séries Drama",Lost S01E01
        http://iptv.example/series/u/p/21.mkv
        #EXTINF:-1 group-title="Séries Drama",Lost 2x01
        http://iptv.example/series/u/p/22.mkv
        #EXTINF:-1 group-title="Desenhos",Chaves S01E01
        http://iptv.example/series/u/p/30.mkv
        #EXTINF:-1 group-title="Desenhos",Chaves S01E02
        http://iptv.example/series/u/p/31.mkv
    """.trimIndent()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * Passes source for both address arguments of import, then runs block. use closes the store
     * even when block throws.
     */
    private fun <T> catalogue(block: (M3uStorage) -> T): T = M3uStorage(app).use { store ->
        store.import(playlist.reader(), source, "Minha lista", source)
        block(store)
    }

    private fun List<MediaRow>.names() = map { it.entry.name }

    @Test
    fun importThenBrowseSearchAndFollowSeries() = catalogue { store ->
        val summary = store.summary()
        // 11 is every entry of the list. The guide address is the one from the #EXTM3U header,
        // returned readable.
        assertEquals(CatalogSummary("Minha lista", source, 11, 2, 4, 2, 7, "http://iptv.example/xmltv.php?username=u&password=p"), summary)
        // The credential-bearing addresses are stored sealed, not as typed.
        store.readableDatabase.rawQuery("SELECT value FROM meta WHERE key IN ('source','epg_url')", null).use {
            while (it.moveToNext()) assertTrue(it.getString(0).startsWith("enc1:") && "password" !in it.getString(0))
        }
        // Folders come in the order their groups first appear in the list, not alphabetically.
        // Filmes Kids counts both its films, the +14 one included, because no restricted profile
        // is active.
        assertEquals(listOf("Filmes Ação" to 1, "Filmes Kids" to 2, "Adultos" to 1), store.folders(MediaKind.MOVIE).map { it.name to it.count })
        assertEquals(listOf("Globo HD", "Cartoon Kids"), store.page(MediaKind.LIVE).rows.names())
        assertEquals(2, store.page(MediaKind.MOVIE, group = "Filmes Kids").total)
        // The query matches part of the name regardless of case, so matr finds Matrix.
        assertEquals(listOf("Matrix (1999)"), store.page(MediaKind.MOVIE, query = "matr").rows.names())

        val found = store.searchAll("lost")
        // Lost S01E01, Lost S01E02 and Lost 2x01 fold into one show with three episodes, so both
        // numbering styles are recognised.
        assertEquals(listOf("Lost" to 3), found.shows.map { it.title to it.count })
        assertEquals(listOf("Matrix (1999)"), store.searchAll("matrix").films.names())

        assertEquals(listOf("Lost", "Chaves"), store.seriesShows("Todas").rows.map { it.title })
        // 2x01 is read as season 2, episode 1.
        assertEquals(listOf(1, 2), store.seriesSeasons("Todas", "Lost").map { it.season })
        // Episodes come sorted by number even though S01E02 precedes S01E01 in the list.
        val season1 = store.seriesEpisodes("Todas", "Lost", 1).rows
        assertEquals(listOf("Lost S01E01", "Lost S01E02"), season1.names())
        assertEquals("Lost S01E02", store.nextEpisode(season1[0].entry.url)?.name)
        // From the last episode of season 1, the next one is the first of season 2. After 2x01
        // there is none.
        assertEquals("Lost 2x01", store.nextEpisode(season1[1].entry.url)?.name)
        assertNull(store.nextEpisode("http://iptv.example/series/u/p/22.mkv"))
    }

    @Test
    fun legacyPlainSourceIsSealedOnInitialize() = catalogue { store ->
        store.writableDatabase.execSQL("UPDATE meta SET value=? WHERE key='source'", arrayOf(source))
        // The source was just written in plain text straight into meta. summary reads such a value
        // as is, and initialize seals it without changing what summary returns.
        assertEquals(source, store.summary().source)
        store.initialize()
        store.readableDatabase.rawQuery("SELECT value FROM meta WHERE key='source'", null).use {
            assertTrue(it.moveToFirst() && it.getString(0).startsWith("enc1:"))
        }
        assertEquals(source, store.summary().source)
    }

    @Test
    fun favouritesAndRecentBelongToTheActiveProfile() = catalogue { store ->
        val matrix = store.page(MediaKind.MOVIE, query = "matrix").rows.single().entry
        // toggleFavorite returns true when it adds and false when it removes.
        assertTrue(store.toggleFavorite(matrix))
        store.recordWatched(matrix.url)
        assertEquals(listOf("Matrix (1999)"), store.page(MediaKind.MOVIE, favoritesOnly = true).rows.names())
        assertEquals(listOf("Matrix (1999)"), store.recent().names())

        val ana = Profiles.add(app, "Ana")
        // A new profile starts with no favourites or recents of its own.
        Profiles.select(app, ana.id)
        assertTrue(store.page(MediaKind.MOVIE, favoritesOnly = true).rows.isEmpty())
        assertTrue(store.recent().isEmpty())

        // The first profile's id is default, and switching back to it restores its favourite.
        Profiles.select(app, "default")
        assertTrue(store.isFavorite(matrix))
        assertFalse(store.toggleFavorite(matrix))
        assertFalse(store.isFavorite(matrix))
    }

    @Test
    fun kidsShelvesUnderAnInfantilProfile() = catalogue { store ->
        Profiles.select(app, Profiles.add(app, "Bia", ProfileAudience.INFANTIL).id)
        // One card per show, newest first; the +14 title and the adult group stay out.
        assertEquals(listOf("Chaves S01E02", "Toy Story"), store.kidsMedia(OrbitaKidsRules.Shelf.DRAWINGS).names())
        // Only the kids channel qualifies, so Globo HD stays off the shelf.
        assertEquals(listOf("Cartoon Kids"), store.kidsMedia(OrbitaKidsRules.Shelf.CHANNELS).names())
        // Unlike the shelf, which shows one card per show, kidsEpisodes lists every episode of the
        // show in order.
        assertEquals(listOf("Chaves S01E01", "Chaves S01E02"), store.kidsEpisodes("Chaves").names())
        // permittedByProfile judges a title and group against the active profile, here Bia's.
        assertFalse(ParentalControl.permittedByProfile(app, "Proibido", "Adultos"))
        assertTrue(ParentalControl.permittedByProfile(app, "Toy Story", "Filmes Kids"))
    }

    @Test
    fun refreshOfTheSameListAnnouncesNewTitles() = catalogue { store ->
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The notice needs both the notification permission and the catalogue-news switch.
        OrbitaCatalogNews.enable(app, true)
        store.storeRefreshValidators(source, "\"v1\"", null)
        val added = "#EXTINF:-1 group-title=\"Filmes Ação\",Matrix Reloaded\nhttp://iptv.example/movie/u/p/14.mp4\n" +
            "#EXTINF:-1 group-title=\"Séries Drama\",Lost 2x02\nhttp://iptv.example/series/u/p/23.mkv\n"
        // Re-imports the same list plus one film and one episode. Only these two new titles are
        // counted, and they share a single notification.
        store.import("$playlist\n$added".reader(), source, "Minha lista", source)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("1 novo filme • 1 novo episódio", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun profilesAddSelectAndPin() {
        // The name is trimmed, and an ADOLESCENTE audience makes hasRestrictedProfiles true.
        val ana = Profiles.add(app, "  Ana  ", ProfileAudience.ADOLESCENTE)
        Profiles.select(app, ana.id)
        assertEquals(OrbitaProfile(ana.id, "Ana", ProfileAudience.ADOLESCENTE), Profiles.active(app))
        assertTrue(Profiles.hasRestrictedProfiles(app))
        // A three-digit PIN is refused, while six digits are accepted.
        assertThrows(IllegalArgumentException::class.java) { Profiles.setPin(app, ana.id, "123") }
        Profiles.setPin(app, ana.id, "123456")
        assertFalse(Profiles.verifyPin(app, ana.id, "654321"))
        assertTrue(Profiles.verifyPin(app, ana.id, "123456"))
    }
}
