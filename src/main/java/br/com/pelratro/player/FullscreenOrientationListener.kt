package br.com.pelratro.player

import android.view.OrientationEventListener
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

// Enters fullscreen on a physical tilt to landscape and leaves it again on a tilt
// back to portrait, but only if landscape was observed first.
class FullscreenOrientationListener(
    activity: PlayerActivity,
    private val lastPhysicalOrientation: Ref.IntRef,
    private val observedLandscape: Ref.BooleanRef,
    private val fullscreen: MutableState<Boolean>,
) : OrientationEventListener(activity) {
    override fun onOrientationChanged(degrees: Int) {
        if (degrees == ORIENTATION_UNKNOWN) return
        // Portrait means within 25 degrees of 0 or 180, edges included: 160 counts, 30 does not.
        val portrait = !(degrees > 25 && degrees < 335 && degrees !in 155..205)
        // Landscape is within 25 degrees of 90 or 270; other angles leave state unchanged.
        val landscape = (degrees in 65..115) || (degrees in 245..295)
        when {
            // Acts once per tilt, not on every reading.
            landscape && lastPhysicalOrientation.element != 1 -> {
                lastPhysicalOrientation.element = 1
                observedLandscape.element = true
                fullscreen.value = true
            }
            portrait && lastPhysicalOrientation.element != 0 -> {
                lastPhysicalOrientation.element = 0
                if (observedLandscape.element && fullscreen.value) fullscreen.value = false
            }
        }
    }
}
