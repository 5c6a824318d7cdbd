package br.com.pelratro.player

import java.text.Normalizer
import java.util.Locale

/**
 * Restrições visíveis no Órbita KIDS.
 *
 * O perfil infantil não depende apenas do nome original do provedor: itens adultos,
 * terror, erotismo e faixas etárias proibidas são removidos.
 */
object OrbitaKidsRules {
    enum class Shelf { DRAWINGS, ANIME, CHANNELS }

    /**
     * Patterns run on accent-stripped lowercase text. A term only counts when bounded by the
     * string edge or a non-alphanumeric character, so "kids" inside "skids" never matches.
     */
    private val kids = Regex("(?:^|[^a-z0-9])(?:infantil|infantis|crianca|criancas|kids|junior|pre.escolar|desenhos?|cartoons?|animacao)(?:$|[^a-z0-9])")
    private val anime = Regex("(?:^|[^a-z0-9])(?:anime|animes)(?:$|[^a-z0-9])")
    /**
     * "18" and "16" count only when followed by "+" or a space, so a bare trailing "18" does not
     * exclude an item.
     */
    private val disallowed = Regex("(?:^|[^a-z0-9])(?:adulto|adultos|xxx|erotico|porn|hentai|ecchi|terror|horror|gore|violencia|violento|18[+ ]|16[+ ])(?:$|[^a-z0-9])")

    /**
     * Returns null when the item is hidden. Exclusions run before the kids check, so an item
     * labelled Kids that also mentions horror is still removed.
     */
    fun shelf(kind: MediaKind, name: String, group: String, description: String = ""): Shelf? {
        val normalizedGroup = normalizeForMatch(group)
        val normalizedName = normalizeForMatch(name)
        val normalizedDescription = normalizeForMatch(description)
        if (ParentalClassificationRules.isAdult(name, group, description)) return null
        val combined = "$normalizedGroup $normalizedName $normalizedDescription"
        if (disallowed.containsMatchIn(combined)) return null
        val declaredAge = ProfileAudienceRules.declaredAge(name, group, description)
        if (declaredAge != null && declaredAge > 10) return null // autoriza idade declarada até 10

        // Em Kids somente aparecem itens explicitamente marcados como Infantil/Kids.
        // Isso remove de forma conservadora filmes/séries gerais que não tenham evidência etária infantil.
        val looksDeclared = kids.containsMatchIn(normalizedGroup) || kids.containsMatchIn(normalizedName)
        if (!looksDeclared) return null
        return when (kind) {
            MediaKind.LIVE -> Shelf.CHANNELS
            // Only group and name are checked for anime. Any other movie or series lands on
            // DRAWINGS.
            MediaKind.SERIES, MediaKind.MOVIE -> if (anime.containsMatchIn("$normalizedGroup $normalizedName")) Shelf.ANIME else Shelf.DRAWINGS
        }
    }

    fun allowed(kind: MediaKind, entry: M3uEntry): Boolean = shelf(kind, entry.name, entry.group, entry.description) != null

    /**
     * Example: "Animação" becomes "animacao", so the accent-free patterns still match.
     */
    private fun normalizeForMatch(value: String): String {
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        return decomposed.replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)
    }
}
