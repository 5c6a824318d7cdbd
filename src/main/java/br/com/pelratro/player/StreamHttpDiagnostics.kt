/*
 * Maps an HTTP status code from a channel request to Portuguese user messages, a recovery hint and
 * a retry policy, and checks whether a URL looks like HLS. maxAutomaticRetries sets the retry
 * count per code, shouldRetryOnce is true whenever that count is positive, and retryBackoffMillis
 * gives the wait before each attempt. No function keeps state.
 */
package br.com.pelratro.player

object StreamHttpDiagnostics {
    fun describe(code: Int): String {
        return when (code) {
            401 -> "HTTP 401: credenciais ausentes ou inválidas para este canal."
            403 -> "HTTP 403: acesso negado pelo servidor, conta ou sessão."
            404, 410 -> "HTTP $code: canal não encontrado ou endereço expirado. Atualize a lista."
            406 -> "HTTP 406: o servidor recusou a requisição do canal ou de um segmento do vídeo. A transmissão pode parar após iniciar."
            429 -> "HTTP 429: limite de solicitações. Tente novamente mais tarde."
            500, 502, 504 -> "HTTP $code: falha temporária na origem do canal."
            503 -> "HTTP 503: a origem ou um intermediário retornou indisponibilidade temporária."
            in 300..399 -> "HTTP $code: redirecionamento não concluído pela origem."
            else -> "Servidor do canal retornou HTTP $code."
        }
    }

    /**
     * Only 500, 502 and 504 (one retry) and 503 (two retries) get automatic retries; 429 and every
     * other code return 0.
     */
    fun maxAutomaticRetries(code: Int): Int {
        return when (code) {
            500, 502, 504 -> 1
            503 -> 2
            else -> 0
        }
    }

    /**
     * Also true for 503, which allows two retries, so it only tells whether any retry is allowed.
     */
    fun shouldRetryOnce(code: Int): Boolean = maxAutomaticRetries(code) > 0

    fun retryBackoffMillis(code: Int, attempt: Int): Long {
        return when (code) {
            // For 503, attempt 1 waits 3000 ms and attempt 2 or later waits 8000 ms; other codes
            // always wait 3000 ms.
            503 -> if (attempt >= 2) 8_000L else 3_000L
            else -> 3_000L
        }
    }

    fun recoveryHint(code: Int): String {
        return when (code) {
            401, 403 -> "Confira a validade do acesso ao serviço; o aplicativo não pode liberar canais bloqueados."
            404, 410 -> "Atualize a lista no Início para obter a URL atual deste canal."
            406 -> "Atualize a lista e tente novamente uma vez. Se o canal iniciar e parar, a origem deve verificar a autorização e a entrega dos segmentos HLS; o aplicativo não consegue contornar uma recusa do servidor."
            500, 502, 503, 504 -> "Após tentativas limitadas, o ÓRBITA testará o motor LibVLC para canais ao vivo; não ignora bloqueios do servidor."
            429 -> "Aguarde antes de tentar novamente: a origem limitou as solicitações."
            else -> "Se o erro persistir, teste outro canal e consulte Diagnóstico do aplicativo em Configurações."
        }
    }

    fun suggestsHls(url: String): Boolean {
        val path = url.substringAfter("://", url).substringAfter('/', "")
        val pathOnly = path.substringBefore('?', path).lowercase()
        // Each lowercased pair must match exactly, so output=m3u8 counts but output=m3u8x does
        // not.
        val query = path.substringAfter('?', "").lowercase()
        return pathOnly.endsWith(".m3u8") ||
            query.split('&').any { it == "output=m3u8" || it == "format=m3u8" || it == "type=hls" }
    }
}
