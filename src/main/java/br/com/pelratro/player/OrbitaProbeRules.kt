/*
 * Validates a ranged probe response and turns a timed download into a throughput figure.
 */
package br.com.pelratro.player

internal object OrbitaProbeRules {
    const val MAX_SAMPLE = 512L * 1024L

    /**
     * The response is valid only when it is a 206 whose range header exactly matches the leading
     * bytes; 1024 bytes of a 5000-byte total require "bytes 0-1023/5000".
     */
    fun validRange(status: Int, range: String?, bytes: Long, total: Long): Boolean =
        status == 206 &&
            bytes in 1..MAX_SAMPLE &&
            total >= bytes &&
            range == "bytes 0-${bytes - 1}/$total"

    /**
     * Samples under 32 KiB or over the cap give null. Bits per millisecond equal kilobits per
     * second, so 262144 bytes in 1000 ms gives 2097.
     */
    fun kbps(bytes: Long, elapsedMs: Long): Long? =
        if (bytes < 32L * 1024L || bytes > MAX_SAMPLE || elapsedMs <= 0L) {
            null
        } else {
            bytes * 8L / elapsedMs
        }
}
