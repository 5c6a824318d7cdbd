/*
 * Turns a 32-byte pairing token into a storage slot id, an authorization string and an AES-GCM
 * key, each a SHA-256 of the secret plus a distinct label, and seals or opens backup bytes with
 * that key. token creates a fresh secret; every other function reruns secretBytes, which throws on
 * a malformed token.
 */
package br.com.pelratro.player

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object OrbitaSyncWire {
    fun secretBytes(token: String): ByteArray {
        // 43 unpadded base64url characters carry 258 bits, and the size check confirms they decode
        // to exactly 32 bytes.
        require(token.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Chave de pareamento inválida." }
        return Base64.getUrlDecoder().decode(token).takeIf { it.size == 32 }
            ?: throw IllegalArgumentException("Chave de pareamento inválida.")
    }

    fun token(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private fun derive(token: String, label: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(label.toByteArray(StandardCharsets.UTF_8))
        digest.update(secretBytes(token))
        return digest.digest()
    }

    /**
     * The slot is 64 lowercase hex characters, the authorization 43 base64url characters.
     */
    fun slot(token: String): String = derive(token, "orbita-sync-slot-v1").joinToString("") { "%02x".format(it) }
    fun authorization(token: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(derive(token, "orbita-sync-auth-v1"))

    private fun key(token: String): SecretKeySpec {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(secretBytes(token))
        digest.update("orbita-sync-aes-gcm-v1".toByteArray(StandardCharsets.UTF_8))
        return SecretKeySpec(digest.digest(), "AES")
    }

    fun seal(token: String, data: ByteArray): String {
        require(data.size <= 140000) { "Backup grande demais." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(token))
        // The provider-chosen 12-byte IV is prepended to the ciphertext and its 16-byte tag.
        return Base64.getEncoder().encodeToString(cipher.iv + cipher.doFinal(data))
    }

    fun open(token: String, blob: String): ByteArray {
        val combined = Base64.getDecoder().decode(blob)
        // 29 is the 12-byte IV plus the 16-byte tag plus one byte; doFinal throws if the key or
        // data does not match.
        require(combined.size in 29..200000) { "Backup inválido ou incompleto." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(token), GCMParameterSpec(128, combined.copyOfRange(0, 12)))
        return cipher.doFinal(combined.copyOfRange(12, combined.size))
    }
}
