package br.com.pelratro.player

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import servers.StandIns
import servers.Updates
import stubs.keystore.AndroidKeyStoreStandIn

/** The settings pages for updates, the management link and sync, against their stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    /**
     * A new activity is built for each test instance. ComposeScreen hosts its content here, and
     * the stores are read through it as the Context.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val screen = ComposeScreen(activity)
    private val list = "${StandIns.IPTV}/m3u/lista.m3u?username=demo&password=demo123"

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        StandIns.start()
    }

    @Test
    fun updatePageFindsTheNewerReleaseAndAMandatoryOneHidesTheApp() {
        screen.show { OrbitaUpdateHost(activity) { OrbitaUpdateSettings() } }
        // The host offers the update on its own when it opens. The offer is put off with
        // "Atualizar mais tarde" before the manual check is clicked.
        screen.await("Nova atualização disponível")
        screen.click("Atualizar mais tarde")
        screen.click("Verificar atualização")
        screen.await("Atualização disponível: 1.6.30")
        assertTrue("Ver atualização disponível" in screen.texts())

        val stable = Updates.channels["stable"]!!
        try {
            // JSONObject(stable.toString()) copies the channel, so the original object stays
            // intact for the restore. A minimum of 1630, the code of the 1.6.30 release, turns the
            // offer into a required update: the settings title disappears and "Sair" is offered.
            Updates.channels["stable"] = JSONObject(stable.toString()).put("minimumVersionCode", 1630)
            screen.show { OrbitaUpdateHost(activity) { OrbitaUpdateSettings() } }
            screen.await("Atualização necessária")
            assertFalse("Atualizações do aplicativo" in screen.texts())
            assertTrue("Sair" in screen.texts())
        } finally {
            Updates.channels["stable"] = stable
        }
    }

    @Test
    fun pairingWithTheManagementPanelShowsItsStatus() {
        screen.show { Column { OrbitaManagementSettingsPage() } }
        screen.type("Endereço do painel", StandIns.MANAGEMENT)
        screen.type("Código de vínculo", "ORB9-0000000000000000000000000000000000000000")
        screen.click("Vincular à gestão")
        screen.await("Vínculo recusado ou inválido no painel.")
        assertFalse(OrbitaManagementStore.isLinked(activity))

        screen.type("Código de vínculo", "orb9-0123456789abcdef0123456789abcdef01234567")
        screen.click("Vincular à gestão")
        screen.await("Cliente: Cliente Demonstração")
        assertTrue("Gestão ativa" in screen.texts() && "Aviso: Mensalidade em dia. Suporte: segunda a sexta, 9h às 18h." in screen.texts())
        assertEquals(StandIns.MANAGEMENT, OrbitaManagementStore.read(activity)!!.baseUrl)
    }

    @Test
    fun syncBetweenTwoInstallsMergesFavouritesAndPositions() {
        M3uStorage(activity).use { store -> syncThroughTheStandIn(store) }
    }

    private fun syncThroughTheStandIn(store: M3uStorage) {
        store.import(java.net.URL(list).readText().reader(), list, "Lista", list)
        // Takes the first three entries of movies followed by series. If the import yields fewer
        // than three, the destructuring throws.
        val (first, second, third) = (store.page(MediaKind.MOVIE).rows + store.page(MediaKind.SERIES).rows).map { it.entry }
        // First install: a favourite and a position, sent up with a new key.
        store.toggleFavorite(first)
        // The position is 90 000 ms of a 600 000 ms title, and it is read back after the second
        // sync.
        PlaybackProgress.savePosition(activity, second.url, 90_000, 600_000)
        // The key is kept in a local so the "second install" can save it again after clearing,
        // which makes both syncs use the same key.
        val key = OrbitaSyncKey.create(activity)
        runBlocking { OrbitaSyncEngine.synchronize(activity) }

        // Second install: none of that, a favourite of its own and the same key.
        store.toggleFavorite(first)
        // Toggling first back off and clearing the position leave local state as on a fresh
        // install. Only the earlier sync still holds them.
        PlaybackProgress.clear(activity, second.url)
        store.toggleFavorite(third)
        OrbitaSyncKey.clear(activity)
        OrbitaSyncKey.save(activity, key)
        // Expected counts: one favourite (first) and one position (second) come back. Third was
        // already local, so it is not counted as new.
        assertEquals("Sincronização concluída: 1 favorito(s) novo(s) e 1 posição(ões) de reprodução.",
            runBlocking { OrbitaSyncEngine.synchronize(activity) })
        assertTrue(store.isFavorite(first) && store.isFavorite(third))
        assertEquals(90_000L, PlaybackProgress.read(activity, second.url)!!.positionMs)

        // The merge went back up: the first install now gets the second one's favourite.
        store.toggleFavorite(third)
        // Third was toggled off locally just before. It being a favourite again after this sync
        // shows the previous merge was sent up and kept.
        runBlocking { OrbitaSyncEngine.synchronize(activity) }
        assertTrue(store.isFavorite(third))
    }
}
