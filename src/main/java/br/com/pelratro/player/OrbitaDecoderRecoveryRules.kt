/*
 * Pure decoder recovery rules. Decoder errors are the codes 4001 to 4004, inclusive.
 */
package br.com.pelratro.player

/** Regras puras de recuperação de decodificador. */
object OrbitaDecoderRecoveryRules {
    fun isDecoderError(code: Int): Boolean = code in 4001..4004

    /**
     * True only for a decoder error that has not yet been attempted and is not already the
     * alternative.
     */
    fun shouldTryAlternative(code: Int, attempted: Boolean, alreadyAlternative: Boolean): Boolean =
        isDecoderError(code) && !attempted && !alreadyAlternative
}
