package br.com.pelratro.player

import android.app.Activity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import servers.StandIns

/** The update check against https://updates.example/releases/android/. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @Test
    fun findsTheNewerStableReleaseWhenTheTestChannelHasNone() {
        StandIns.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        OrbitaUpdateClient(activity).setChannel("test")
        // The check runs inside runBlocking, which also supplies the scope UpdateState takes, so
        // state holds its result before the asserts.
        val state = runBlocking { UpdateState(activity, this).also { it.check(manual = true) } }

        assertEquals("Atualização disponível: 1.6.30", state.message)
        assertEquals(1630L to "stable", state.release!!.code to state.release!!.channel)
        assertEquals(false, state.mandatory)
        // The test channel's 404 means no release there, not a failed check.
        assertEquals(false, OrbitaUpdateClient(activity).check().testUnavailable)
    }
}
