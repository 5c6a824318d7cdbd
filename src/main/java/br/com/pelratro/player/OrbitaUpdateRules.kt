/*
 * Pure functions for over-the-air updates. They build the manifest and package addresses under one
 * fixed base, check the manifest fields, and pick which channel's release to offer. They also
 * decide whether a cached mandatory release stays in force, and check a downloaded package against
 * the installed app. No state is held: every input arrives as version codes, strings and
 * certificate sets.
 */
package br.com.pelratro.player

object OrbitaUpdateRules {
    const val BASE = "https://updates.example/releases/android/"
    const val MAX_BYTES = 512L * 1024L * 1024L

    /**
     * Any value other than "test" falls back to "stable", including null-like, empty or misspelled
     * values.
     */
    fun channel(value: String): String = if (value == "test") "test" else "stable"

    fun manifestUrl(value: String): String = BASE + channel(value) + ".json"

    fun apkName(code: Long): String {
        // A code outside this range throws IllegalArgumentException, so apkUrl throws as well.
        require(code in 1L..2_100_000_000L)
        return "orbita-android-$code.apk"
    }

    fun apkUrl(code: Long): String = BASE + apkName(code)

    fun valid(code: Long, name: String, hash: String, size: Long, minimum: Long): Boolean {
        // The name must be 1 to 60 letters, digits, dots, underscores or hyphens, and the hash
        // must be exactly 64 hex digits.
        if (code !in 1L..2_100_000_000L || !Regex("[A-Za-z0-9._-]{1,60}").matches(name)) return false
        if (!Regex("[a-fA-F0-9]{64}").matches(hash)) return false
        return size in 1L..MAX_BYTES && minimum in 0L..code
    }

    /**
     * Example with installed 10, stable 12 and test 15: a stable minimum of 11 makes stable
     * required, so it wins. A minimum of 0 lets test 15 win. A test of 11 loses to stable 12.
     */
    fun choose(installed: Long, stable: Long?, stableMinimum: Long, test: Long?): String? = when {
        stable != null && stable > installed && required(installed, stableMinimum) -> "stable"
        test != null && test > installed && test > (stable ?: 0L) -> "test"
        stable != null && stable > installed -> "stable"
        else -> null
    }

    /**
     * Example with installed 10 and cached 12 with minimum 12: a fresh 13 with minimum 11 keeps
     * the cache, because the fresh minimum is lower.
     */
    fun retainMandatory(installed: Long, cachedCode: Long, cachedMinimum: Long, freshCode: Long?, freshMinimum: Long?): Boolean =
        cachedCode > installed && installed + 1L <= cachedMinimum && cachedMinimum <= cachedCode &&
            (freshCode == null || freshMinimum == null || freshCode < cachedCode || freshMinimum < cachedMinimum)

    /**
     * An empty installed certificate set always rejects, even if the actual set is also empty.
     */
    fun compatible(installed: Long, expected: Long, actual: Long, installedPackage: String, actualPackage: String, installedCerts: Set<String>, actualCerts: Set<String>): Boolean =
        expected > installed && actual == expected && installedPackage == actualPackage && installedCerts.isNotEmpty() && installedCerts == actualCerts

    fun required(installed: Long, minimum: Long): Boolean = installed < minimum
}
