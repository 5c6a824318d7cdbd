/*
 * Carries a user-facing message describing why a management panel request failed.
 */
package br.com.pelratro.player

class OrbitaManagementException(message: String) : Exception(message)
