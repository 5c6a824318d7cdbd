package br.com.pelratro.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import servers.StandIns
import stubs.keystore.AndroidKeyStoreStandIn

/** Panel codes, the panel-assigned list, its refresh, recovery and the licence, against the stand-ins (stubs/servers). */
@RunWith(RobolectricTestRunner::class)
class AccountImportTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val xc = XcPortal("http://iptv.example:8080", "demo", "demo123")

    @Before
    fun setUp() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
    }

    private fun summary() = M3uStorage(app).use { it.initialize(); it.summary() }

    @Test
    fun panelCodesResolveToTheirSourceAndAnUnknownCodeFailsWithItsMessage() {
        assertEquals(OrbitaReusableCodeClient.Source("xc", "http://iptv.example:8080"), OrbitaReusableCodeClient.resolve(app, "code", "demo", "demo123", " orbxc2024 "))
        assertEquals(
            OrbitaReusableCodeClient.Source("m3u", "http://iptv.example:8080/m3u/lista.m3u?username=demo&password=demo123"),
            OrbitaReusableCodeClient.resolve(app, "code", "demo", "demo123", "ORBM3U2024"),
        )
        val unknown = assertThrows(OrbitaCodeResolveException::class.java) { OrbitaReusableCodeClient.resolve(app, "code", "demo", "demo123", "ORBNAOEXISTE") }
        assertEquals("Código não encontrado ou desativado no painel.", unknown.publicReason)
    }

    @Test
    fun panelAssignedListImportsLinksThisDeviceAndItsRefreshIsA304() = runBlocking {
        // The stand-in panel assigned its XC list to the virtual MAC that this ANDROID_ID gives.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        assertTrue(OrbitaAutoProvision.tryImport(app, { _, _ -> }, {}))
        val summary = summary()
        assertEquals(listOf("xc://local", "4", "3", "2"), listOf(summary.source, "${summary.live}", "${summary.films}", "${summary.series}"))
        assertEquals(xc, XcVault.read(app))
        assertEquals("http://iptv.example:8080/xmltv.php?username=demo&password=demo123", XcVault.epg(app))
        assertTrue(OrbitaAccessGate.hasPanelLink(app))
        assertTrue(PlaylistValidityResolver.lookup(app, summary.source).startsWith("Ativa · vence em "))
        assertEquals(PlaylistRefresh.Result(12, unchanged = true), PlaylistRefresh.refresh(app))

        // The panel account that owns this list recovers the installation; a wrong password does not.
        assertEquals(OrbitaAccountRebind.Result.Success, OrbitaAccountRebind.recover(app, "Cliente@example.com", "orbita123"))
        assertTrue(OrbitaAccountRebind.recover(app, "cliente@example.com", "errada123") is OrbitaAccountRebind.Result.Failure)
    }

    @Test
    fun licenceIsRefusedSoPlaybackIsToo() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, validated)
        assertTrue(OrbitaOfflineAccess.hasInternet(app))

        val licence = OrbitaMobileLicense.check(app)
        assertFalse(licence.allowed)
        assertTrue(licence.message, licence.message.startsWith("Não foi possível reconhecer o vínculo"))
        assertNull(OrbitaMobileAccessCache.read(app))
        assertFalse(OrbitaOfflineAccess.forPlayback(app, offline = false).allowed)
        assertFalse(OrbitaMobileLicense.cached(app).allowed)
    }

    @Test
    fun recoveryCodeIsKeptOnceThePanelConfirmsIt() {
        assertNull(OrbitaRecovery.pendingCode(app))
        OrbitaRecovery.request(app)
        val code = OrbitaRecovery.pendingCode(app)!!
        assertTrue(code.matches(Regex("[0-9]{8}")))
        OrbitaRecovery.request(app)
        assertEquals(code, OrbitaRecovery.pendingCode(app))
        OrbitaRecovery.clear(app)
        assertNull(OrbitaRecovery.pendingCode(app))
    }
}
