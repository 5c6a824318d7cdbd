/*
 * Runs the XC account lookup on the IO dispatcher while updating Compose busy, feedback and result
 * state.
 */
package br.com.pelratro.player

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runXcCheck(
    busy: MutableState<Boolean>,
    feedback: MutableState<String>,
    result: MutableState<XcAccountSummary?>,
    ctx: Context,
) {
    busy.value = true
    feedback.value = ""
    // Cleared beforehand so a failed lookup leaves no stale summary showing.
    result.value = null
    try {
        result.value = withContext(Dispatchers.IO) { loadAccountSummary(ctx) }
    } catch (e: Exception) {
        feedback.value = SafeDiagnostics.message(e, "Consulta XC")
    } finally {
        // Runs in finally, so busy drops after success or failure.
        busy.value = false
    }
}
