package br.com.pelratro.player

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import servers.StandIns
import stubs.keystore.AndroidKeyStoreStandIn

/** The settings screen's own routes: each does its job, and refuses the mistake its code checks. */
@RunWith(RobolectricTestRunner::class)
class SettingsRoutesTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val screen = ComposeScreen(activity)
    private val list = "${StandIns.IPTV}/m3u/lista.m3u?username=demo&password=demo123"

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        StandIns.start()
    }

    /**
     * Navigation callbacks do nothing, so the route stays on screen after its action. Only
     * onChanged is observable, and the privacy test uses it.
     */
    private fun show(route: String, onChanged: () -> Unit = {}) =
        screen.show { OrbitaSettingsScreen(route, onRoute = {}, onBack = {}, onChanged = onChanged) }

    @Test
    fun epgAddressIsCheckedThenSaved() {
        show("epg")
        screen.type("Endereço do guia XMLTV", "ftp://guia.example/epg.xml")
        screen.click("Salvar EPG")
        screen.await("Endereço XMLTV inválido. Use um endereço http:// ou https://.")
        assertEquals("", OrbitaSecrets.getEpgUrl(activity))

        screen.type("Endereço do guia XMLTV", "${StandIns.IPTV}/m3u/guia.xml.gz")
        screen.click("Salvar EPG")
        screen.await("Fonte de EPG definida nas configurações.")
        assertEquals("${StandIns.IPTV}/m3u/guia.xml.gz", OrbitaSecrets.getEpgUrl(activity))
    }

    @Test
    fun m3uAndXcChecksReportTheSource() {
        show("m3u")
        screen.type("URL M3U", list)
        screen.click("Verificar URL M3U")
        screen.await("Origem M3U respondeu normalmente (HTTP 200).")
        // A .invalid host never resolves, which the check reports as server not found.
        screen.type("URL M3U", "http://lista.invalid/lista.m3u")
        screen.click("Verificar URL M3U")
        screen.await("Consulta M3U: Servidor não encontrado. Verifique a conexão e a origem do conteúdo.")

        // The XC route reads its portal from XcVault, so saving one with a wrong password and
        // clicking again, without reopening the route, gives the unauthorized status.
        XcVault.save(activity, XcPortal(StandIns.IPTV, "demo", "demo123"))
        show("xc")
        screen.click("Consultar servidor XC")
        screen.await("Status: Ativa")
        XcVault.save(activity, XcPortal(StandIns.IPTV, "demo", "errada"))
        screen.click("Consultar servidor XC")
        screen.await("Status: Acesso não autorizado")
    }

    @Test
    fun privacyClearsHistoryAndProgressAfterConfirmation() {
        val url = "${StandIns.IPTV}/movie/demo/demo123/201.mp4"
        // Saving a position also records the title as watched.
        PlaybackProgress.savePosition(activity, url, 30_000, 600_000)
        // Set by onChanged, which the route must call once it has cleared.
        var changed = false
        show("privacy") { changed = true }
        screen.click("Limpar histórico e progresso")
        // The first click only asks for confirmation. Nothing is cleared until "Limpar" is
        // clicked.
        screen.click("Limpar")
        screen.await("Histórico e progresso do perfil atual foram apagados.")
        assertTrue(changed)
        assertNull(PlaybackProgress.read(activity, url))
        // The second value of profileStats must drop to zero, since the saved position above had
        // also marked the title watched.
        assertEquals(0, M3uStorage(activity).use { it.profileStats().second })
    }

    @Test
    fun orientationIsSavedAndApplied() {
        show("orientation")
        screen.click("Paisagem")
        // Clicking "Paisagem" only selects. "Aplicar orientação" both stores the choice and sets
        // the activity's requestedOrientation.
        screen.click("Aplicar orientação")
        assertEquals(OrbitaOrientation.LANDSCAPE, OrbitaOrientation.read(activity))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun parentalPinChangesOnlyWithTheCurrentPinAndAMatchingConfirmation() {
        show("pin")
        fun change(current: String, new: String, confirm: String) {
            screen.type("PIN atual", current); screen.type("Novo PIN (4 números)", new); screen.type("Confirme o novo PIN", confirm)
            screen.click("Alterar PIN")
        }
        // A mismatched confirmation is refused before the current PIN is checked. "0000" is
        // accepted as the current PIN while no custom one is set, as the last change shows.
        change("0000", "1234", "4321")
        screen.await("O novo PIN e a confirmação não conferem.")
        // The entries match but the current PIN is wrong, so the change is refused and no custom
        // PIN is recorded.
        change("9999", "1234", "1234")
        screen.await("PIN atual incorreto.")
        assertFalse(ParentalControl.hasCustomPin(activity))
        change("0000", "1234", "1234")
        screen.await("PIN parental alterado.")
        assertTrue(ParentalControl.check(activity, "1234"))
    }
}
