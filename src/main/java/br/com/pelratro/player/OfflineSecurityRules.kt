/*
 * Checks offline items against three rules. It reads a SHA-256 source tag from the third line of
 * an item's metadata, limits how many items may be stored or reserved, and decides whether an
 * offline lease is still valid. Lease validity is judged by wall-clock times and, when the device
 * has not rebooted, by the change in a saved elapsed value.
 */
package br.com.pelratro.player

internal object OfflineSecurityRules {
    private const val SOURCE_PREFIX = "source-sha256="
    const val MAX_ITEMS = 5
    const val MAX_OFFLINE_MS = 24L * 60L * 60L * 1000L

    fun sourceTag(metadata: ByteArray): String? {
        val parts = String(metadata, Charsets.UTF_8).split('\n', limit = 3)
        // The split keeps at most three parts, so any further newlines stay inside the tag and
        // make it fail the check; for example "a\nb\nsource-sha256=" followed by 64 lowercase hex
        // digits passes, while uppercase hex returns null.
        if (parts.size != 3 || !parts[2].startsWith(SOURCE_PREFIX)) return null
        val tag = parts[2].removePrefix(SOURCE_PREFIX)
        return tag.takeIf { it.length == 64 && it.all { c -> c in "0123456789abcdef" } }
    }

    /**
     * Only counts the lines; unlike sourceTag, it does not check the prefix or the tag format.
     */
    fun hasExplicitTag(metadata: ByteArray): Boolean =
        String(metadata, Charsets.UTF_8).split('\n', limit = 3).size >= 3

    fun hasCapacity(occupied: Int, reserved: Int): Boolean =
        occupied >= 0 && reserved >= 0 && occupied + reserved.toLong() < MAX_ITEMS

    fun leaseValid(
        sourceMatches: Boolean,
        checked: Long,
        lastSeen: Long,
        savedElapsed: Long,
        now: Long,
        currentElapsed: Long,
        serverExpiry: Long,
        sameBoot: Boolean
    ): Boolean {
        // Fails on a source mismatch, an unset check time, a clock earlier than the last check or
        // last sighting, or a server expiry already reached.
        if (!sourceMatches || checked <= 0L || savedElapsed < 0L || now < checked || now < lastSeen || serverExpiry <= now) return false
        if (now - checked > MAX_OFFLINE_MS) return false
        if (!sameBoot) return true
        // On the same boot, the elapsed value must not move backwards and may advance at most 24
        // hours, which catches wall-clock changes.
        return currentElapsed >= savedElapsed && currentElapsed - savedElapsed <= MAX_OFFLINE_MS
    }
}
