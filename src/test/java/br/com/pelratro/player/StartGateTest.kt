package br.com.pelratro.player

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.WritableDownloadIndex
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import br.com.pelratro.player.GateScreen.await
import br.com.pelratro.player.GateScreen.click
import br.com.pelratro.player.GateScreen.picture
import br.com.pelratro.player.GateScreen.texts
import br.com.pelratro.player.GateScreen.type
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import servers.StandIns
import stubs.keystore.AndroidKeyStoreStandIn

/** The start: MainActivity's signature check, then, behind it, PlayerScreen's start gate and the profile choice. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartGateTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun standIns() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun close() {
        ComposeProbe.closeAll()
        GateScreen.closeAll()
    }

    /** The import service the first-run screen asks Android to start, run as Android would. */
    private fun runImportService() {
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            Robolectric.buildService(OrbitaImportService::class.java, it).create().startCommand(0, 1)
        }
    }

    /** The app behind its check, past the update offer the update stand-in makes. */
    private fun start() = GateScreen.start().apply { if ("Atualizar mais tarde" in texts()) click("Atualizar mais tarde") }

    /** An installed, panel-linked catalogue, imported by code from the stand-ins. */
    private fun installed() = runBlocking { OrbitaImmediateImport.byCode(app, "ORBXC2024", "demo", "demo123") {} }

    /** Also the README's run: the app started as its users start it, from the launcher, and what it shows. */
    @Test
    fun unsignedStartShowsTheRefusalAndCloses() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java), launch)
            .setup().get()
        val shown = listOfNotNull(ShadowToast.getTextOfLatestToast()?.toString()) + activity.texts()
        println("The screen shows: $shown\nPicture: ${activity.picture("target/screens/start.png").absolutePath}")

        assertEquals(listOf("Assinatura do aplicativo inválida. Instale a versão oficial do ÓRBITA."), shown)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun freshInstallGoesFromWelcomeThroughCodeImportToProfileChoice() {
        val screen = start()
        screen.await("Bem-vindo ao ÓRBITA Player")
        screen.click("Continuar")
        // The first-run screen first asks the panel for a list assigned to this device: there is none.
        runImportService()
        screen.await("Nenhuma lista vinculada a este aparelho no painel. Entre com código, usuário e senha.")
        screen.type("Código do painel", "ORBXC2024")
        screen.type("Usuário da lista", "demo")
        screen.type("Senha da lista", "demo123")
        screen.click("Entrar e carregar")
        runImportService()
        screen.await("Quem está assistindo?")

        screen.click("Perfil 1")
        assertFalse("Quem está assistindo?" in screen.texts())

        // The next start has a linked catalogue: straight to the profile choice.
        start().await("Quem está assistindo?")
    }

    @Test
    fun catalogueWorkRunningShowsPreparingThenItsFailureThenWelcome() {
        OrbitaCatalogWork.setLibraryHint(app, true)
        OrbitaCatalogWork.enqueue(app)
        val screen = start()
        screen.await("Preparando sua experiência")

        // The queued refresh runs once a network is up, and fails: there is no list to refresh.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(OrbitaCatalogWork.UNIQUE).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        screen.await("Entendi")
        assertTrue(screen.texts().any { it.startsWith("Não foi possível atualizar a lista") })
        screen.click("Entendi")
        screen.await("Bem-vindo ao ÓRBITA Player")
    }

    @Test
    fun offlineStartWithAFinishedDownloadShowsTheOfflineLanding() {
        installed()
        val request = DownloadRequest.Builder("filme-1", Uri.parse("${StandIns.IPTV}/movie/demo/demo123/2001.mp4"))
            .setData("MOVIE\nFilme Offline".toByteArray()).build()
        // A finished download, written where the app's download manager keeps them (one per process,
        // so it is removed again for the other tests).
        val downloads = OrbitaOffline.manager(app).downloadIndex as WritableDownloadIndex
        downloads.putDownload(Download(request, Download.STATE_COMPLETED, 0L, 0L, 1_000L, 0, 0))
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        try {
            val screen = start()
            screen.await("Seus downloads offline")
            assertTrue("Filme Offline" in screen.texts())
            screen.click("Continuar para o catálogo")
            screen.await("Quem está assistindo?")
        } finally {
            downloads.removeDownload(request.id)
        }
    }

    @Test
    fun profilesAreCreatedProtectedWithAPinAndChosen() {
        installed()
        val screen = start()
        screen.await("Quem está assistindo?")
        screen.click("Novo perfil")
        screen.type("Nome", "Ana")
        screen.type("PIN opcional • 6 a 8 números", "123456")
        screen.click("Salvar")
        assertTrue("Adulto • PIN ativo" in screen.texts())

        screen.click("Ana")
        screen.type("PIN", "654321")
        screen.click("Confirmar")
        assertTrue("PIN incorreto." in screen.texts())
        screen.type("PIN", "123456")
        screen.click("Confirmar")
        assertEquals("Ana", Profiles.active(app).name)
        assertFalse("Quem está assistindo?" in screen.texts())

        // A row of the profile list asks for the PIN that Ana was given before it opens her.
        val ana = Profiles.active(app)
        val pinTarget = mutableStateOf<OrbitaProfile?>(null)
        var opened: OrbitaProfile? = null
        val row = ComposeProbe { activity ->
            LazyColumn { item {
                ProfilesItemContent(ana, activity, { opened = it }, mutableStateOf(null), mutableStateOf(null), mutableStateOf(""), mutableStateOf(ana.audience),
                    mutableStateOf(""), mutableStateOf(null), pinTarget, mutableStateOf(null), mutableStateOf(""), orbitaWindowSize())
            } }
        }
        row.shows("Ana")
        row.click("Ana")
        assertEquals(ana to null, pinTarget.value to opened)
    }

    @Test
    fun withAChildProfileAnAdultProfileNeedsTheParentalPin() {
        installed()
        val child = Profiles.add(app, "Léo", ProfileAudience.INFANTIL)
        Profiles.select(app, child.id)
        ParentalControl.setPin(app, "2468")
        val screen = start()
        screen.await("Quem está assistindo?")

        screen.click("Perfil 1")
        assertTrue("Autorização parental" in screen.texts())
        screen.type("PIN", "2468")
        screen.click("Liberar")
        assertEquals("Perfil 1", Profiles.active(app).name)
    }
}
