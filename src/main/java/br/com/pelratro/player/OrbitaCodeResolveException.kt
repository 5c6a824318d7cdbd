/*
 * publicReason is a user-facing text and also serves as the exception message.
 */
package br.com.pelratro.player

class OrbitaCodeResolveException(val publicReason: String) : IllegalArgumentException(publicReason)
