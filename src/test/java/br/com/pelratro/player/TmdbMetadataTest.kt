package br.com.pelratro.player

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.StandIns

/** TMDB (https://api.themoviedb.org/3) and the app's proxy (https://media-backend.example). */
@RunWith(RobolectricTestRunner::class)
class TmdbMetadataTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before fun standIns() = StandIns.start()

    @Test
    fun proxySearchesAndGivesAnEpisodeForThisDevice() {
        val found = OrbitaTmdbProxy.request(app, "search", JSONObject().put("query", "ultima estacao").put("kind", "movie"))
        assertEquals("A Última Estação", found!!.getJSONArray("results").getJSONObject(0).getString("title"))

        // Show 92001, season 2, episode 1, fetched through the proxy by passing
        // OrbitaTmdbProxy.MODE as the credential.
        val episode = TmdbEpisodeClient.searchCached(app, 92001, 2, 1, OrbitaTmdbProxy.MODE)!!
        assertEquals("Vento Sul" to "Lúcia Andrade · Pedro Farias · Nina Couto", episode.name to episode.cast)
    }

    @Test
    fun episodesComeWithAKeyOrATokenAndNotWithAWrongKey() {
        val episode = TmdbEpisodeClient.searchCached(app, 92001, 1, 1, "tmdb-chave-local")!!
        assertEquals("A Primeira Onda", episode.name)
        assertEquals("https://image.tmdb.org/t/p/w780/mare-alta-1-1.png", episode.still)

        // readCached takes no credential, so it can only return what this prefetch stored for
        // season 1 of show 92002.
        assertTrue(TmdbEpisodeClient.prefetchSeason(app, 92002, 1, "eyJhbGciOiJIUzI1NiJ9.c3RhbmQtaW4.bG9jYWw"))
        assertEquals("A Casa na Árvore", TmdbEpisodeClient.readCached(app, 92002, 1, 2)!!.name)

        assertNull(TmdbEpisodeClient.searchCached(app, 92001, 1, 2, "chave-errada"))
    }
}
