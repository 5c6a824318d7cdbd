package br.com.pelratro.player

/**
 * Carries the failed HTTP status, which is also placed in the message text.
 */
class OtaHttpException(val status: Int) : Exception("HTTP $status")
