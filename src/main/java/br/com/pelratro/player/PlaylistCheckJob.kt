/*
 * Probes the M3U source on the IO dispatcher and turns the HTTP code into feedback text.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runPlaylistCheck(
    busy: MutableState<Boolean>,
    feedback: MutableState<String>,
    m3uSource: MutableState<String>,
) {
    busy.value = true
    // No result state exists here, so feedback alone carries either the outcome or the error
    // message.
    feedback.value = ""
    try {
        val httpCode = withContext(Dispatchers.IO) {
            probeM3uSource(m3uSource)
        }
        feedback.value = M3uSourceProbe.describeHttp(httpCode)
    } catch (e: Exception) {
        feedback.value = SafeDiagnostics.message(e, "Consulta M3U")
    } finally {
        // Runs in finally, so the busy flag drops even when the probe throws.
        busy.value = false
    }
}
