/*
 * Robolectric tests of the device–panel link. StandIns.start() runs before each test. identity()
 * builds the JSON body that OrbitaPanelTransport.post sends, and each answer is checked by its
 * status, error and JSON. The tests pair OrbitaCodeBinding.bindAfterImport with OrbitaAccessGate's
 * hasPanelLink and restoreLinkedInstallation.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.StandIns

/** The panel's routes through OrbitaPanelTransport (https://painel.example, reached by its host name). */
@RunWith(RobolectricTestRunner::class)
class PanelLinkTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before fun standIns() = StandIns.start()

    /**
     * The device id, virtual MAC and provision token come from DeviceIdentity, so every request in
     * a test carries the same device.
     */
    private fun identity() = JSONObject().put("device_id", DeviceIdentity.getOrCreate(app))
        .put("virtual_mac", DeviceIdentity.virtualMac(app)).put("provision_token", DeviceIdentity.provisionToken(app))

    @Test
    fun codeBindingLinksTheDeviceWhileTheLicenceStaysRefused() {
        // The code is passed in lower case and padded with spaces, and the binding is still
        // expected to succeed.
        OrbitaCodeBinding.bindAfterImport(app, " orbxc2024 ", "demo", "demo123")
        assertTrue(OrbitaAccessGate.hasPanelLink(app))

        // A reinstall that kept its identity finds the link again through device/link-status.
        app.getSharedPreferences("orbita_access_v165", Context.MODE_PRIVATE).edit().clear().commit()
        assertTrue(runBlocking { OrbitaAccessGate.restoreLinkedInstallation(app) })

        // Even with the link in place, license/status answers 403 with active false.
        val licence = OrbitaPanelTransport.post("license/status", identity())
        assertEquals(403, licence.status)
        assertFalse(licence.json!!.optBoolean("active"))
    }

    @Test
    fun unknownCodeIsRefusedWithTheCodesOwnMessageAndNoLink() {
        val resolve = OrbitaPanelTransport.post("code/resolve", identity().put("code", "NAOEXISTE"))
        assertEquals(404 to "code_not_found", resolve.status to resolve.error)

        // assertThrows hands back the exception, so its publicReason can be compared; after the
        // failure neither a local link nor a panel link may exist.
        val failure = assertThrows(OrbitaCodeResolveException::class.java) {
            OrbitaCodeBinding.bindAfterImport(app, "NAOEXISTE", "demo", "demo123")
        }
        assertEquals("O código foi desativado ou removido no painel.", failure.publicReason)
        assertFalse(OrbitaAccessGate.hasPanelLink(app))
        assertFalse(runBlocking { OrbitaAccessGate.restoreLinkedInstallation(app) })
    }
}
