/*
 * Account state produced by the XC access check, with display strings already formatted.
 */
package br.com.pelratro.player

data class XcAccountSummary(
    val authorized: Boolean,
    val status: String,
    val activeConnections: Int?,
    val maxConnections: Int?,
    val expiry: String,
    val expiryEpochSeconds: Long? = null
)
