/*
 * Hides visible controls 4.2 seconds later; the playing and picture-in-picture states are checked
 * only before the wait.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun OrbitaEmbeddedVlcActivity.autoHideControls(controlsVisible: MutableState<Boolean>) {
    if (!controlsVisible.value || !playing.value || inPipMode) {
        return
    }
    delay(4_200L)
    controlsVisible.value = false
}
