/*
 * Marks content as adult when the lower-cased title, group and description contain a listed term,
 * or a rating-18 phrase.
 */
package br.com.pelratro.player

internal object ParentalClassificationRules {
    private val explicit = listOf(
        "adulto", "adultos", "conteudo adulto", "conteúdo adulto", "xxx", "adult", "porn",
        "erotico", "erótico", "18+", "+18", "maiores de 18", "18 anos",
    )
    /**
     * Accepts "classificação" with or without its accents, an optional "indicativa" and separator,
     * then 18 at a word boundary, for example "Classificacao: 18".
     */
    private val classified18 = Regex("(?i)classifica(?:ç|c)[ãa]o\\s*(?:indicativa)?\\s*[:=-]?\\s*18\\b")

    fun isAdult(title: String, group: String, description: String = ""): Boolean {
        val text = listOf(title, group, description).joinToString(" ").lowercase()
        // Matching is by substring, so a term inside a longer word also counts.
        return explicit.any(text::contains) || classified18.containsMatchIn(text)
    }
}
