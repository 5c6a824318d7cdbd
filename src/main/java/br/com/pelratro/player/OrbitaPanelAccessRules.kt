package br.com.pelratro.player

/**
 * A status may match neither rule, for example 404.
 */
object OrbitaPanelAccessRules {
    /**
     * Timeouts, rate limits and server errors still allow a temporary cache.
     */
    fun allowTemporaryCache(status: Int) =
        status == 408 ||
            status == 429 ||
            status in 500..599

    /**
     * Statuses that count as an explicit denial.
     */
    fun explicitDenial(status: Int) =
        status == 401 || status == 403 || status == 409
}
