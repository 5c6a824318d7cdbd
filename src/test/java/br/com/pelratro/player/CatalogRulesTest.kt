/*
 * Checks catalog rules on plain strings. Series names are split into show, season and episode, and
 * an age classification is read from the name, group or a third text and gated by profile
 * audience. The file also covers the startup news decision and how voice phrases are trimmed. Each
 * rule is a pure function called directly.
 */
package br.com.pelratro.player

import br.com.pelratro.player.OrbitaStartupNewsRules.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogRulesTest {
    @Test
    fun seriesNamesGiveShowSeasonAndEpisode() {
        // Keys are (name, group) pairs. The cases cover SxxEyy, NxNN, T/E and spelled-out
        // Portuguese words. They also cover a show and season found only in the group path, a
        // missing episode given as -1, and a name repeated before a dash kept once.
        val cases = mapOf(
            ("Lost S01E02" to "Séries") to EpisodeIdentity("Lost", 1, 2),
            ("Breaking Bad 2x05 [HD]" to "Séries") to EpisodeIdentity("Breaking Bad", 2, 5),
            ("La Casa de Papel T02 E03" to "Séries") to EpisodeIdentity("La Casa de Papel", 2, 3),
            ("Dark Temporada 1 Episódio 4" to "Séries") to EpisodeIdentity("Dark", 1, 4),
            ("Episódio 7" to "Séries | Chaves | Temporada 2") to EpisodeIdentity("Chaves", 2, 7),
            ("Friends S03" to "Séries") to EpisodeIdentity("Friends", 3, -1),
            ("Lost - Lost S01E01" to "Séries") to EpisodeIdentity("Lost", 1, 1),
        )
        // The input name is the assertion message, so a failing case names itself.
        cases.forEach { (input, expected) -> assertEquals(input.first, expected, SeriesHierarchy.extract(input.first, input.second)) }
    }

    @Test
    fun audienceRulesFollowTheDeclaredClassification() {
        // The age is found from "+16", from "Classificação 14" in the second argument, and from
        // "12 anos". "Livre" in the third argument gives 0, while a year in parentheses is not
        // read as an age and yields null.
        assertEquals(16, ProfileAudienceRules.declaredAge("Filme +16", "", ""))
        assertEquals(14, ProfileAudienceRules.declaredAge("Filme", "Classificação 14", ""))
        assertEquals(12, ProfileAudienceRules.declaredAge("Aventura 12 anos", "", ""))
        assertEquals(0, ProfileAudienceRules.declaredAge("Filme", "", "Livre"))
        assertNull(ProfileAudienceRules.declaredAge("Matrix (1999)", "Filmes", ""))
        // INFANTIL rejects a 12 but allows an unclassified title, ADOLESCENTE allows 12 but not an
        // "Adultos" group, and ADULTO allows that group.
        assertFalse(ProfileAudienceRules.allowed(ProfileAudience.INFANTIL, "Aventura 12 anos", "Filmes", ""))
        assertTrue(ProfileAudienceRules.allowed(ProfileAudience.INFANTIL, "Matrix (1999)", "Filmes", ""))
        assertTrue(ProfileAudienceRules.allowed(ProfileAudience.ADOLESCENTE, "Aventura 12 anos", "Filmes", ""))
        assertFalse(ProfileAudienceRules.allowed(ProfileAudience.ADOLESCENTE, "Proibido", "Adultos", ""))
        assertTrue(ProfileAudienceRules.allowed(ProfileAudience.ADULTO, "Proibido", "Adultos", ""))
        // An unknown stored name reads back as ADULTO.
        assertEquals(ProfileAudience.ADULTO, ProfileAudience.read("DESCONHECIDO"))
    }

    @Test
    fun startupNewsRuleEnablesOrAsksOnce() {
        // The defaults describe a ready, unchosen, never-asked state on SDK 34 without the
        // permission; each call overrides one or two of them.
        fun decide(ready: Boolean = true, chosen: Boolean = false, asked: Boolean = false, sdk: Int = 34, granted: Boolean = false) =
            OrbitaStartupNewsRules.decide(ready = ready, chosen = chosen, asked = asked, sdk = sdk, granted = granted)
        // Nothing happens when not ready or already chosen, even with the permission granted. On
        // SDK 30 with the permission it enables directly, the default state requests, and once
        // asked it does not request again.
        assertEquals(Action.NONE, decide(ready = false, granted = true))
        assertEquals(Action.NONE, decide(chosen = true, granted = true))
        assertEquals(Action.ENABLE, decide(sdk = 30, granted = true))
        assertEquals(Action.REQUEST, decide())
        assertEquals(Action.NONE, decide(asked = true))
    }

    @Test
    fun voiceSearchKeepsOnlyTheTitle() {
        // Filler words and repeated spaces are removed, and the title keeps its case.
        assertEquals("matrix", VoiceSearchRules.normalize("pesquise   por matrix"))
        assertEquals("Matrix", VoiceSearchRules.normalize("quero ver o filme chamado Matrix"))
    }
}
