package br.com.pelratro.player

/**
 * O controle usa a classificação informada pela origem: um perfil adulto vê tudo (o +18 continua
 * atrás do PIN parental), os demais perdem os itens adultos e os de idade declarada acima do seu
 * limite. Itens sem idade declarada passam; a marca infantil das prateleiras fica em
 * OrbitaKidsRules.
 */
object ProfileAudienceRules {
    /** "+16", "16+", "16 anos", "classificação 14", "[L]" or "Livre" (0). */
    private val age = Regex("""(?i)(?:^|[^\p{L}\d])(?:\+\s*(\d{1,2})\b|(\d{1,2})\s*(?:\+|anos\b)|classifica(?:ç|c)[ãa]o\s*(?:indicativa)?\s*[:=-]?\s*(\d{1,2})\b|(livre)\b|\[(l)])""")

    fun declaredAge(name: String, group: String, description: String): Int? =
        listOf(name, group, description).firstNotNullOfOrNull { text ->
            age.find(text)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
                ?.let { it.toIntOrNull() ?: 0 }
        }

    fun allowed(audience: ProfileAudience, name: String, group: String, description: String): Boolean {
        if (audience == ProfileAudience.ADULTO) return true
        if (ParentalClassificationRules.isAdult(name, group, description)) return false
        val limit = if (audience == ProfileAudience.INFANTIL) 10 else 16
        return (declaredAge(name, group, description) ?: 0) <= limit
    }
}
