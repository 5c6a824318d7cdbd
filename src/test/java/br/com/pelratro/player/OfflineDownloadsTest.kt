package br.com.pelratro.player

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.offline.WritableDownloadIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import servers.StandIns
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The downloads page and the offline landing over downloads kept in media3's index, for a list from the IPTV
 * stand-in's Xtream account. The licence panel refuses, so the page refuses; the tests of the rest begin behind
 * that check by storing the licence lease the panel would have granted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class OfflineDownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the demo account's credentials in its query. OrbitaOffline.idFor of this address is
     * what each stored download carries to tie it to the list.
     */
    private val source = "${StandIns.IPTV}/get.php?username=demo&password=demo123&type=m3u_plus"
    private val media = "${StandIns.IPTV}/movie/demo/demo123"

    @Before
    fun catalogueAndDevice() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
        // Each (file, title) pair becomes an #EXTINF line in group Filmes | Drama, followed by its
        // address under media.
        val list = "#EXTM3U\n" + listOf("201.mp4" to "A Última Estação (2019)", "202.mkv" to "Rota das Estrelas (2021)", "203.mp4" to "O Segredo do Farol (2018)")
            .joinToString("") { (file, title) -> "#EXTINF:-1 group-title=\"Filmes | Drama\",$title\n$media/$file\n" }
        M3uStorage(app).use { it.import(list.reader(), source, "Demo", source) }
        // Online, with 3 GB free.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // INTERNET and VALIDATED give the active network the capabilities of a working internet
        // link.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        ShadowStatFs.registerStats(app.filesDir, 800_000, 800_000, 800_000)
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 3)
        // A fresh process per test: the download index is opened again for this test's application.
        OrbitaOffline::class.java.getDeclaredField("repository").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun close() = ComposeProbe.closeAll()

    /** Puts a download of this list in the index, as the download service leaves it; newer ones come first on the page. */
    private fun download(file: String, title: String, state: Int, percent: Float, started: Long): String {
        val url = "$media/$file"
        // The request id is OrbitaOffline.idFor of the address. Its data carries the title, the
        // kind and idFor(source).
        val request = DownloadRequest.Builder(OrbitaOffline.idFor(url), Uri.parse(url))
            .setData(OrbitaOffline.meta(title, MediaKind.MOVIE, OrbitaOffline.idFor(source))).build()
        // 5L shl 20 is 5 242 880 bytes (5 MiB), which the page shows as 5 MB.
        val progress = androidx.media3.exoplayer.offline.DownloadProgress().apply { bytesDownloaded = 5L shl 20; percentDownloaded = percent }
        val failure = if (state == Download.STATE_FAILED) Download.FAILURE_REASON_UNKNOWN else Download.FAILURE_REASON_NONE
        // A stopped download carries a non-zero stop reason, 1 here, and every other state keeps
        // 0. started serves as both start and update time, and the content length -1 leaves the
        // size unknown.
        val stop = if (state == Download.STATE_STOPPED) 1 else 0
        (OrbitaOffline.manager(app).downloadIndex as WritableDownloadIndex)
            .putDownload(Download(request, state, started, started, -1, stop, failure, progress))
        return request.id
    }

    /**
     * Start times 4 000, 3 000 and 2 000, plus the queued one's 1 000, put these in page order:
     * finished, paused, failed, queued.
     */
    private fun finished() = download("201.mp4", "A Última Estação (2019)", Download.STATE_COMPLETED, 100f, 4_000)
    private fun paused() = download("202.mkv", "Rota das Estrelas (2021)", Download.STATE_STOPPED, 25f, 3_000)
    private fun failed() = download("203.mp4", "O Segredo do Farol (2018)", Download.STATE_FAILED, 10f, 2_000)

    /** The seam: the lease a granted licence check leaves; from here on the app's own checks run. */
    private fun licensed() {
        // Writes a lease valid for one hour (3 600 000 ms) for this device's virtual MAC, after
        // which the online check must allow.
        assertTrue(OrbitaMobileAccessCache.write(app, DeviceIdentity.virtualMac(app), System.currentTimeMillis() + 3_600_000))
        assertTrue(OrbitaOfflineAccess.online(app).allowed)
    }

    /**
     * Takes the next started service off the queue, or returns null when none is left.
     */
    private fun nextService(): Intent? = shadowOf(app).nextStartedService

    @Test
    fun pageListsDownloadsAndRefusesToStartWhileTheLicenceIsRefused() {
        finished(); paused(); failed()
        val queued = download("204.mp4", "Rota das Estrelas (cópia)", Download.STATE_QUEUED, 40f, 1_000)
        val page = ComposeProbe { DownloadsPage(it) }
        page.shows("3/5 vagas ocupadas")
        page.shows("Espaço livre: ")
        val reason = "Conecte à internet para validar o vínculo com a lista."
        page.shows("⚠ $reason")
        val texts = page.texts()
        // Each row reads state · percent · size, with the size taken from the 5 MiB of progress.
        listOf("Concluído · 100% · 5 MB", "Pausado · 25% · 5 MB", "Falhou · 10% · 5 MB", "Aguardando · 40% · 5 MB").forEach { assertTrue("$it in $texts", it in texts) }

        // Resume and fix name the licence's reason, and a tap shows it and starts nothing.
        page.click(reason)
        page.until("the reason in the banner") { page.texts().count { it == reason } == 3 }
        assertNull(nextService())
        var report: String? = null
        // enqueue reports through its callback. Under the refused licence it reports the binding
        // message and starts no service.
        OrbitaOffline.enqueue(app, M3uEntry("O Segredo do Farol (2018)", "Filmes | Drama", "$media/203.mp4"), MediaKind.MOVIE) { report = it }
        page.until("the enqueue report") { report != null }
        assertTrue(report!!, report!!.startsWith("Não foi possível reconhecer o vínculo desta instalação"))
        assertNull(nextService())

        // Pausing needs no licence.
        page.click("Pausar")
        val pause = nextService()!!
        assertEquals(DownloadService.ACTION_SET_STOP_REASON, pause.action)
        // The queued download is the only one neither finished, stopped nor failed, so Pausar acts
        // on it with stop reason 1.
        assertEquals(queued to 1, pause.getStringExtra(DownloadService.KEY_CONTENT_ID) to pause.getIntExtra(DownloadService.KEY_STOP_REASON, -1))
    }

    @Test
    fun aKidsProfileSeesOnlyItsDownloadsButCountsEverySlot() {
        finished(); paused()
        Profiles.select(app, Profiles.add(app, "Léo", ProfileAudience.INFANTIL).id)
        val page = ComposeProbe { DownloadsPage(it) }
        // The two downloads fill two of the five slots, yet the finished drama film is hidden from
        // this profile.
        page.shows("2/5 vagas ocupadas")
        assertFalse("Concluído · 100% · 5 MB" in page.texts())
    }

    @Test
    fun behindTheLicenceThePageResumesFixesRemovesAfterConfirmationAndPlays() {
        licensed()
        val done = finished(); val stopped = paused(); val broken = failed()
        val page = ComposeProbe { DownloadsPage(it) }
        // With the lease stored, the banner confirms the list instead of naming a refusal.
        page.shows("✓ Lista válida para reprodução offline.")

        page.click("Retomar")
        // Peeking waits for the intent without taking it off the queue.
        page.until("the resume") { shadowOf(app).peekNextStartedService() != null }
        val resume = nextService()!!
        assertEquals(DownloadService.ACTION_SET_STOP_REASON to stopped, resume.action to resume.getStringExtra(DownloadService.KEY_CONTENT_ID))
        // Resuming clears the stop reason on the stopped download.
        assertEquals(Download.STOP_REASON_NONE, resume.getIntExtra(DownloadService.KEY_STOP_REASON, -1))

        // A failed download is added again from its stored request, which media3 queues anew.
        page.click("Corrigir")
        val fix = nextService()!!
        assertEquals(DownloadService.ACTION_ADD_DOWNLOAD, fix.action)
        assertEquals(broken, fix.getParcelableExtra(DownloadService.KEY_DOWNLOAD_REQUEST, DownloadRequest::class.java)!!.id)
        page.shows("Download reiniciado.")

        page.click("Remover")
        page.shows("Remover download?")
        // The first Remover only opens the confirmation.
        assertNull(nextService())
        // last picks the final matching node, which is the dialog's button rather than the row's.
        page.click("Remover", last = true)
        val remove = nextService()!!
        assertEquals(DownloadService.ACTION_REMOVE_DOWNLOAD to done, remove.action to remove.getStringExtra(DownloadService.KEY_CONTENT_ID))

        page.click("Reproduzir")
        val play = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The player is started with the finished download's id along with its address.
        assertEquals(done to "$media/201.mp4", play.getStringExtra("orbita.stream.offlineId") to play.getStringExtra("orbita.stream.url"))

        // An HLS title is prepared from its playlists and queued.
        var report: String? = null
        OrbitaOffline.enqueue(app, M3uEntry("Rota das Estrelas (2021)", "Filmes | Drama", "$media/202.m3u8"), MediaKind.MOVIE) { report = it }
        page.until("the HLS report") { report != null }
        assertEquals("Download HLS adicionado à fila.", report)
        val hls = nextService()!!.getParcelableExtra(DownloadService.KEY_DOWNLOAD_REQUEST, DownloadRequest::class.java)!!
        // The request keeps the .m3u8 address and is typed as an HLS playlist.
        assertEquals(Uri.parse("$media/202.m3u8") to MimeTypes.APPLICATION_M3U8, hls.uri to hls.mimeType)
    }

    @Test
    fun offlineLandingPlaysAFinishedDownload() {
        licensed()
        val done = finished(); paused()
        // Only the finished download is offered; the paused one is not.
        val entries = loadDownloadedItems(app)
        assertEquals(listOf(done), entries.map { it.id })
        val landing = ComposeProbe { OrbitaOfflineLanding(it, entries) {} }
        landing.shows("A Última Estação (2019)")
        landing.until("play enabled") { landing.enabled("▶ Assistir") }
        landing.click("▶ Assistir")
        val play = shadowOf(app).nextStartedActivity
        assertEquals(done to "A Última Estação (2019)", play.getStringExtra("orbita.stream.offlineId") to play.getStringExtra("orbita.stream.title"))
    }
}
