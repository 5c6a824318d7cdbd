/*
 * Builds a user-facing message for a failure and prefixes the caller's context. The checks run in
 * this order: the public reason of the two app exception types, then an HTTP status parsed from
 * the message, then fixed text for each network exception class. The raw exception message is
 * never copied into the output.
 */
package br.com.pelratro.player

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Converte falhas tecnicas em instrucao acionavel, sem expor URL, porta ou PIN. */
object SafeDiagnostics {
    fun message(error: Throwable, context: String): String {
        // For example, "HTTP 404 Not Found" gives "404", while "HTTP404" gives null because the
        // regex needs whitespace.
        var httpStatus = if (error is XcAccessException) return "$context: ${error.publicReason}"
        else Regex("\\bHTTP\\s+(\\d{3})").find(error.message.orEmpty())?.groupValues?.getOrNull(1)

        (error as? OrbitaCodeResolveException)?.let {
            return "$context: ${it.publicReason}"
        }

        // A status found in the message wins over the type mapping below, so a timeout whose text
        // contains "HTTP 503" is reported as 503.
        httpStatus?.let {
            return "$context: HTTP $it ao buscar a playlist. Confira o servidor XC ou a URL M3U na fonte autorizada. O código do painel não corrige um endereço inexistente."
        }
        val reason = when (error) {
            is OrbitaCodeResolveException -> error.publicReason
            is XcAccessException -> error.publicReason
            is SocketTimeoutException -> "Tempo de conexão esgotado."
            is UnknownHostException -> "Servidor não encontrado."
            is SSLException -> "Falha na conexão segura (TLS)."
            is IOException -> "Falha de leitura ou conexão."
            else -> "Não foi possível concluir a operação."
        }
        // For example, ("Carregar", UnknownHostException) gives "Carregar: Servidor não
        // encontrado. Verifique a conexão e a origem do conteúdo."
        return "$context: $reason Verifique a conexão e a origem do conteúdo."
    }
}
