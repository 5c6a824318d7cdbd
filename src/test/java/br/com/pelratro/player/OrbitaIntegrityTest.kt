/*
 * Checks that OrbitaIntegrity.valid returns false for the application that Robolectric runs these
 * tests in.
 */
package br.com.pelratro.player

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrbitaIntegrityTest {
    @Test
    fun anInstallWithoutTheReleaseSignatureIsRefused() {
        assertFalse(OrbitaIntegrity.valid(ApplicationProvider.getApplicationContext()))
    }
}
