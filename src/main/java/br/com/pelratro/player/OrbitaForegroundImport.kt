/*
 * Tracks at most one background import at a time and publishes its progress as an observable
 * `State`. `start` creates a random id, keeps the request as `pending`, publishes `STARTING` and
 * launches `OrbitaImportService` with that id in the intent. Whoever holds the id claims the
 * request through `take`, then reports through `progress` and `finish`. Every call must match the
 * current id, so stale timers or reports for older ids change nothing. If no claim arrives within
 * 15 seconds, the request fails on its own. All mutating methods are synchronized on the object.
 */
package br.com.pelratro.player

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object OrbitaForegroundImport {
    enum class Phase { IDLE, STARTING, RUNNING, CANCELLING, SUCCESS, ERROR, CANCELLED }

    data class State(
        val id: String = "",
        val phase: Phase = Phase.IDLE,
        val message: String = "",
        val count: Int = 0
    ) {
        /**
         * A request counts as in flight in these three phases; `start` refuses while busy, and
         * `finish` applies only while busy, so each id gets one final phase.
         */
        val busy: Boolean get() = phase in setOf(Phase.STARTING, Phase.RUNNING, Phase.CANCELLING)
    }

    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()
    private var pending: Request? = null
    /**
     * Set by `take`, so `expireStart` can tell a claimed request from one the service never picked
     * up.
     */
    private var claimedId: String? = null

    @Synchronized
    fun start(context: Context, sync: Boolean, code: String = "", user: String = "", password: String = ""): Boolean {
        if (mutable.value.busy) return false
        val id = UUID.randomUUID().toString()
        pending = Request(id, sync, code, user, password)
        // Cleared so a claim from the previous request cannot stop this request's timeout.
        claimedId = null
        mutable.value = State(id, Phase.STARTING, "Iniciando conexão...")
        return try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, OrbitaImportService::class.java).putExtra("request_id", id)
            )
            // Fails the request if the service never claims it.
            Handler(Looper.getMainLooper()).postDelayed({ expireStart(id) }, 15_000)
            true
        } catch (_: Exception) {
            // The intent was never delivered, so nothing can claim the request and it is failed at
            // once under the new id.
            pending = null
            mutable.value = State(
                id,
                Phase.ERROR,
                "Não foi possível iniciar a importação. Abra o aplicativo e tente novamente."
            )
            false
        }
    }

    @Synchronized
    private fun expireStart(id: String) {
        val current = mutable.value
        // A timer left over from an earlier request sees a different id and does nothing.
        if (current.id == id && current.busy && claimedId != id) {
            pending = null
            mutable.value = State(
                id,
                Phase.ERROR,
                "O Android não iniciou o serviço. Tente novamente com o aplicativo aberto."
            )
        }
    }

    @Synchronized
    internal fun take(id: String): Request? {
        if (mutable.value.id != id) return null
        // The claim is recorded even when `pending` was already dropped by `cancel`, so the caller
        // then gets null but the timeout no longer fires.
        claimedId = id
        val current = pending?.takeIf { it.id == id }
        pending = null
        return current
    }

    @Synchronized
    fun cancel() {
        val current = mutable.value
        if (!current.busy) return
        pending = null
        // The id is kept and the phase stays busy, so `finish` can still record the final outcome
        // while later `progress` calls are ignored.
        mutable.value = current.copy(phase = Phase.CANCELLING, message = "Cancelando importação...")
    }

    @Synchronized
    internal fun progress(id: String, message: String) {
        val current = mutable.value
        if (current.id == id && current.phase in setOf(Phase.STARTING, Phase.RUNNING)) {
            // The first progress report moves `STARTING` to `RUNNING`.
            mutable.value = current.copy(phase = Phase.RUNNING, message = message)
        }
    }

    @Synchronized
    internal fun finish(id: String, phase: Phase, message: String, count: Int = 0) {
        // The whole state is replaced, so `count` is zero unless the caller passes it.
        if (mutable.value.id == id && mutable.value.busy) mutable.value = State(id, phase, message, count)
    }

    class Request(
        val id: String,
        val sync: Boolean,
        val code: String,
        val user: String,
        val password: String
    )
}
