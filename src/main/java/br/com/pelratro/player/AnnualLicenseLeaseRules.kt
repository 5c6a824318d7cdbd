package br.com.pelratro.player

/**
 * A lease is valid only while both wall-clock and elapsed time stay within the ttl and the boot is unchanged.
 * Unknown boot ids are accepted only for short ttls.
 */
object AnnualLicenseLeaseRules {
    /**
     * Either clock running backwards fails, as does any gap over ttl. A negative boot id counts as
     * unknown and passes only when ttl is at most 60_000.
     */
    fun valid(
        matchingMac: Boolean,
        checked: Long,
        expiry: Long,
        storedElapsed: Long,
        storedBoot: Int,
        currentBoot: Int,
        now: Long,
        elapsedNow: Long,
        ttl: Long,
    ): Boolean = matchingMac &&
        checked > 0L &&
        expiry > now &&
        now >= checked &&
        ttl > 0L &&
        storedElapsed >= 0L &&
        elapsedNow >= storedElapsed &&
        now - checked <= ttl &&
        elapsedNow - storedElapsed <= ttl &&
        (storedBoot < 0 || currentBoot < 0 || storedBoot == currentBoot) &&
        (storedBoot >= 0 && currentBoot >= 0 || ttl <= 60_000L)
}
