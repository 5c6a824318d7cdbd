package br.com.pelratro.player

/** Só uma recusa explícita da conta ou um vencimento já passado bloqueiam a transmissão. */
object XcStreamingGate {
    fun canStream(account: XcAccountSummary, nowEpochSeconds: Long): Boolean =
        account.authorized && (account.expiryEpochSeconds?.let { it > nowEpochSeconds } ?: true)
}
