package br.com.pelratro.player

import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import servers.Iptv
import servers.StandIns
import stubs.keystore.AndroidKeyStoreStandIn

/** Panel code, panel-assigned list, refresh and licence, against the stand-ins (stubs/servers). */
@RunWith(RobolectricTestRunner::class)
class AccountImportTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val xc = XcPortal("http://iptv.example:8080", "demo", "demo123")

    @Before
    fun setUp() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun summary() = M3uStorage(app).use { it.initialize(); it.summary() }

    /** As OrbitaFirstRunImport does: the foreground service runs the import and reports through the shared state. */
    private fun importInService(sync: Boolean, code: String = "", user: String = "", password: String = ""): OrbitaForegroundImport.State {
        assertTrue(OrbitaForegroundImport.start(app, sync, code, user, password))
        val intent = shadowOf(app as Application).nextStartedService
        Robolectric.buildService(OrbitaImportService::class.java, intent).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 60_000
        while (OrbitaForegroundImport.state.value.busy && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return OrbitaForegroundImport.state.value
    }

    @Test
    fun xcCodeImportsChannelsFilmsAndEpisodesBindsTheDeviceAndKeepsTheAccount() {
        val job = importInService(sync = false, code = " orbxc2024 ", user = "demo ", password = "demo123")
        assertEquals(OrbitaForegroundImport.Phase.SUCCESS to "Lista pronta: 12 itens.", job.phase to job.message)
        val summary = summary()
        assertEquals(listOf("xc://local", "4", "3", "2"), listOf(summary.source, "${summary.live}", "${summary.films}", "${summary.series}"))
        assertTrue(OrbitaAccessGate.hasPanelLink(app))
        assertEquals(xc, XcVault.read(app))
        assertEquals("http://iptv.example:8080/xmltv.php?username=demo&password=demo123", XcVault.epg(app))
        assertEquals("Ativa", XcClient.accountSummary(XcVault.read(app)!!).status)
        assertTrue(PlaylistValidityResolver.lookup(app, summary.source).startsWith("Ativa · vence em "))

        // The panel account that owns this list recovers the installation; a wrong password does not.
        assertEquals(OrbitaAccountRebind.Result.Success, OrbitaAccountRebind.recover(app, "Cliente@example.com", "orbita123"))
        assertTrue(OrbitaAccountRebind.recover(app, "cliente@example.com", "errada123") is OrbitaAccountRebind.Result.Failure)
    }

    @Test
    fun m3uCodeImportsFailuresKeepItAndRefreshIs304ThenBringsNewTitlesThroughTheWorker() = runBlocking {
        val url = "http://iptv.example:8080/m3u/lista.m3u?username=demo&password=demo123"
        assertEquals(7, OrbitaImmediateImport.byCode(app, "ORBM3U2024", "demo", "demo123") {})
        assertEquals(url, summary().source)
        assertNull(XcVault.read(app))

        val unknown = assertThrows(OrbitaCodeResolveException::class.java) { runBlocking { OrbitaImmediateImport.byCode(app, "ORBNAOEXISTE", "demo", "demo123") {} } }
        assertEquals("Código não encontrado ou desativado no painel.", unknown.publicReason)
        val refused = assertThrows(XcAccessException::class.java) { runBlocking { OrbitaImmediateImport.byCode(app, "ORBXC2024", "demo", "errada") {} } }
        assertEquals("Credenciais inválidas, conta suspensa ou expirada.", refused.publicReason)
        assertEquals(url to 7, summary().let { it.source to it.total })

        assertEquals(PlaylistRefresh.Result(7, unchanged = true), PlaylistRefresh.refresh(app))

        val original = File(StandIns.data, "lista.m3u").readText()
        val added = "http://iptv.example:8080/movie/demo/demo123/299.mp4"
        try {
            Iptv.publish("lista.m3u", original + "#EXTINF:-1 group-title=\"Filmes | Drama\",Novo Filme (2024)\n$added\n")
            OrbitaCatalogWork.enqueue(app)
            val manager = WorkManager.getInstance(app)
            val id = manager.getWorkInfosForUniqueWork(OrbitaCatalogWork.UNIQUE).get().single().id
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
            var info = manager.getWorkInfoById(id).get()!!
            val deadline = System.currentTimeMillis() + 60_000
            while (!info.state.isFinished && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                info = manager.getWorkInfoById(id).get()!!
            }
            assertEquals(WorkInfo.State.SUCCEEDED to 8, info.state to info.outputData.getInt("count", 0))
            assertEquals("Novo Filme (2024)", M3uStorage(app).use { it.entryByUrl(added)?.name })
        } finally {
            Iptv.publish("lista.m3u", original)
        }
    }

    @Test
    fun panelAssignedListImportsAndLinksThisDevice() = runBlocking {
        // The stand-in panel assigned its XC list to the virtual MAC that this ANDROID_ID gives.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        assertEquals(12, OrbitaImmediateImport.fromPanel(app) {})
        assertEquals("xc://local", summary().source)
        assertEquals(xc, XcVault.read(app))
        assertTrue(OrbitaAccessGate.hasPanelLink(app))
    }

    @Test
    fun aStartWhileAnImportStillRunsIsClosedAndTheServiceStopsWithTheNewestStart() {
        // Another catalogue write holds the lock, so the first import waits for it.
        assertTrue(OrbitaCatalogWriter.mutex.tryLock())
        try {
            assertTrue(OrbitaForegroundImport.start(app, true))
            val service = Robolectric.buildService(OrbitaImportService::class.java, shadowOf(app as Application).nextStartedService).create().startCommand(0, 1).get()
            // Android's time limit ends the first request while its import still runs; the user then starts another.
            service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            assertTrue(OrbitaForegroundImport.start(app, true))
            service.onStartCommand(shadowOf(app as Application).nextStartedService, 0, 2)
            assertEquals(OrbitaForegroundImport.Phase.CANCELLED, OrbitaForegroundImport.state.value.phase)
            val deadline = System.currentTimeMillis() + 30_000
            while (shadowOf(service).stopSelfId != 2 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals(2, shadowOf(service).stopSelfId)
        } finally {
            OrbitaCatalogWriter.mutex.unlock()
        }
    }

    @Test
    fun withoutAnAssignedListSyncFailsWithItsReason() {
        val job = importInService(sync = true)
        assertEquals(OrbitaForegroundImport.Phase.ERROR, job.phase)
        assertEquals("Nenhuma lista vinculada a este aparelho no painel. Entre com código, usuário e senha.", job.message)
        assertFalse(OrbitaAccessGate.hasPanelLink(app))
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
