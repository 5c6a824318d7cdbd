package br.com.pelratro.player

/** Classificação de um perfil, na ordem em que a tela de perfis a oferece. */
enum class ProfileAudience(val label: String) {
    INFANTIL("Infantil"),
    ADOLESCENTE("Adolescente"),
    ADULTO("Adulto");

    companion object {
        /** An unknown or missing stored name reads as ADULTO, the default of a new profile. */
        fun read(value: String): ProfileAudience = entries.firstOrNull { it.name == value } ?: ADULTO
    }
}
