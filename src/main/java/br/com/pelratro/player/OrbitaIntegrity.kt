/*
 * Checks at runtime that the installed package is signed by exactly one expected certificate. It
 * reads signingInfo on API 28 and later and the legacy signatures field before that, then hashes
 * each certificate to lowercase hex. The resulting set must equal the single constant.
 */
package br.com.pelratro.player

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

object OrbitaIntegrity {
    private const val releaseSignatureSha256 =
        "5f738c64e5f21429b1ea101c8807e9ff7f55713e438f25cf0ad6690131a5065f"

    // True only when the APK's signing certificates hash (SHA-256) to exactly the expected release certificate.
    fun valid(context: Context): Boolean {
        // A constant that is not 64 lowercase hex characters can never match, so the method
        // returns false early.
        if (!releaseSignatureSha256.matches(Regex("[a-f0-9]{64}"))) return false
        // Any exception during lookup or hashing yields false.
        return runCatching {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    @Suppress("DEPRECATION")
                    PackageManager.GET_SIGNATURES
                },
            )
            val contents = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // A null signingInfo becomes an empty set, which fails the comparison.
                packageInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }
            val fingerprints = contents.orEmpty()
                .map { signature ->
                    MessageDigest.getInstance("SHA-256")
                        .digest(signature.toByteArray())
                        .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
                }
                .toSet()
            // Set equality means that extra signers fail the check even when one of them matches.
            fingerprints == setOf(releaseSignatureSha256)
        }.getOrDefault(false)
    }
}
