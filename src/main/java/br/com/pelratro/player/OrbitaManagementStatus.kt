/*
 * Holds the panel's status reply: active flag, label, expiry seconds and notice.
 */
package br.com.pelratro.player

data class OrbitaManagementStatus(val active: Boolean, val label: String, val expirySeconds: Long, val notice: String)
