package br.com.pelratro.player

/**
 * Centralized VLC failure wording and the recovery boundary.
 */
object VlcFailureRules {

    /**
     * LibVLC reports no HTTP code, so only an earlier Media3 status of 4xx or 5xx is appended. For
     * example, 404 is appended, while 200 or 302 adds nothing.
     */
    fun message(previousStatus: Int): String {
        val status = previousHttp(previousStatus)
        return "LibVLC: falha ao abrir ou reproduzir a fonte; o código HTTP deste motor não foi informado." +
                (if (status == 0) "" else " Media3: HTTP $status.") +
                " Tente novamente ou consulte Diagnóstico do aplicativo."
    }

    /**
     * Both conditions are needed: an unauthorized session or a terminal error blocks automatic
     * recovery.
     */
    fun mayAutoRecover(authorized: Boolean, terminalError: Boolean): Boolean =
        authorized && !terminalError

    /** Keeps only HTTP error statuses (4xx and 5xx); anything else becomes 0. */
    fun previousHttp(status: Int): Int =
        status.takeIf { it in 400..599 } ?: 0
}
