package br.com.pelratro.player

/**
 * Normaliza a transcrição da busca por voz antes da busca local.
 *
 * A regra remove somente comandos de abertura de pesquisa e qualificadores genéricos de
 * catálogo.
 */
object VoiceSearchRules {
    private val spaces = Regex("""\s+""")
    private val command = Regex(
        """^(?:pesquise\s+por|pesquisar\s+por|procure\s+por|buscar\s+por|busque\s+por|procure|buscar|pesquisar|pesquise|encontre|quero\s+(?:ver|assistir)|mostre)\s+""",
        RegexOption.IGNORE_CASE
    )
    private val literalTitleCommand = Regex(
        """^(?:pesquise|pesquisar|buscar|procure|busque)\s+por\s+""",
        RegexOption.IGNORE_CASE
    )
    private val qualifier = Regex(
        """^(?:(?:o|a|os|as)\s+)?(?:filme|série|serie|canal)(?:s)?\s+(?:(?:chamado|chamada|de)\s+)?""",
        RegexOption.IGNORE_CASE
    )

    fun normalize(input: String?): String {
        if (input.isNullOrBlank()) return ""
        var value = spaces.replace(input, " ").trim()
        val afterCommand = value.replaceFirst(command, "")
        value = if (afterCommand != value && !literalTitleCommand.containsMatchIn(value)) {
            afterCommand.replaceFirst(qualifier, "")
        } else {
            afterCommand
        }
        return value.trim().trimEnd(*charArrayOf()).trim().take(100)
    }
}
