/*
 * Carries a provisioning error whose reason text is also the exception message.
 */
package br.com.pelratro.player

class OrbitaProvisionFailure(val publicReason: String) : IllegalStateException(publicReason)
