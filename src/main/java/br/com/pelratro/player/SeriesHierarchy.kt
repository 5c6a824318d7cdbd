/*
 * Derives a show title, a season number and an episode number from an entry name and its group
 * path. Season and episode come from the first tag found in the name, and the season falls back to
 * the group. The title is taken from the text before that tag, else from the deepest non-generic
 * group segment, else from the whole name. It is then stripped of episode, season and quality
 * tokens.
 */
package br.com.pelratro.player

internal object SeriesHierarchy {
    /**
     * Matches tags such as S02E05, with optional spaces or separators between the parts.
     */
    private val code = Regex("""(?i)\bS\s*(\d{1,2})\s*[. _-]*E\s*(\d{1,3})\b""")
    private val alternate = Regex("""(?i)\b(\d{1,2})x(\d{1,3})\b""")
    private val verbose = Regex("""(?i)\b(?:temporada|temp\.?|season|t)\s*(\d{1,2})\s*[-:./ ]*\s*(?:epis[oó]dio|episodio|ep\.?|e)\s*(\d{1,3})\b""")
    private val standaloneSeason = Regex("""(?i)\b(?:S|temporada|temp\.?|season)\s*0*(\d{1,2})\b""")
    /**
     * This must match a whole segment, so a folder named only "Season 2" gives season 2 and is
     * never used as a title.
     */
    private val seasonOnly = Regex("""(?i)^(?:temporada|temp\.?|season)\s*0*(\d{1,2})$""")
    private val anySeason = Regex("""(?i)(?:^|[\s/|:›»])(?:temporada|temp\.?|season)\s*0*(\d{1,2})(?:$|[\s/|:›»])""")
    private val leadingCode = Regex("""(?i)^(?:S\d{1,2}E\d{1,3}|\d{1,2}x\d{1,3}|(?:temporada|temp\.?|season)\s*\d+\s*(?:ep\.?|episodio|episódio)\s*\d+)[\s:_-]*""")
    /**
     * These words name a catalogue category rather than a show, so segments or prefixes equal to
     * them are skipped as titles.
     */
    private val generic = Regex("""(?i)^(?:s[eé]ries?|seriados?|epis[oó]dios?|temporadas?|shows?|tv|netflix|amazon|prime|disney|hbo|novelas?|dublado|legendado|4k|hd|fhd|uhd|202[0-9])$""")
    private val episodeOnly = Regex("""(?i)^\s*(?:(?:epis[oó]dio|ep\.?|cap[ií]tulo)\s*\d{0,3}|e?\s*\d{1,3})\s*$""")
    private val episodeIndex = Regex("""(?i)\b(?:(?:epis[oó]dio|ep\.?|cap[ií]tulo)\s*|E)0*(\d{1,3})\b""")
    private val embeddedSeason = Regex("""(?i)[\s\-–|:(\[]+(?:S|temporada|temp\.?|season)\s*0*\d{1,2}\b[)\]]?""")
    private val leadingSeason = Regex("""(?i)^(?:S|temporada|temp\.?|season)\s*0*\d{1,2}\b[\s\-–|:.)\]]*""")
    private val episodeLabel = Regex("""(?i)[\s\-–|:]*\b(?:(?:epis[oó]dio|ep\.?|cap[ií]tulo)\s*|E)\d{1,3}\b""")
    private val allSeasonTokens = Regex("""(?i)\b(?:S\s*0*\d{1,2}|(?:temporada|season|temp\.?)\s*0*\d{1,2})\b""")
    /**
     * Captures text that appears twice, as in "Show - Show", so the title keeps one copy.
     */
    private val repeatedPrefix = Regex("""(?i)^(.+?)(?:\s*[-–|:]\s*|\s+)\1$""")
    private val cleanup = Regex("""(?i)\s*(?:[-|–:]\s*)?(?:\[?(?:4k|fhd|uhd|hd|1080p|720p|dublado|legendado|dual audio)\]?)\s*$""")

    fun extract(name: String, group: String): EpisodeIdentity {
        // Tag styles are tried in this order, and the first pattern that matches wins even if a
        // later style appears earlier in the name.
        val marker = code.find(name) ?: alternate.find(name) ?: verbose.find(name)
        val segments = FolderTree.segments(group)
        // The deepest segment that is only a season label wins; otherwise a season word anywhere
        // in the group is used.
        val groupSeason = segments.asReversed().firstNotNullOfOrNull { seasonOnly.find(it.trim())?.groupValues?.getOrNull(1)?.toIntOrNull() }
            ?: anySeason.find(group)?.groupValues?.getOrNull(1)?.toIntOrNull()
        // -1 marks an unknown season or episode.
        val season = (marker?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: standaloneSeason.find(name)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: groupSeason ?: -1)
        // The episode falls back to labels such as "Ep 5" or "E5". For "Show S02E05" the marker
        // gives season 2 and episode 5.
        val episode = (marker?.groupValues?.getOrNull(2)?.toIntOrNull()
            ?: episodeIndex.find(name)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: -1)
        // The show name is the part of the entry name before the season/episode tag.
        val beforeTagRaw = when {
            // With no tag at all, substringBefore("") returns an empty string, so the title comes
            // from the folder or the full name.
            marker != null -> name.substring(0, marker.range.first)
            else -> standaloneSeason.find(name)?.let { name.substring(0, it.range.first) }
                ?: name.substringBefore(episodeIndex.find(name)?.value ?: "")
        }
        val beforeTag = beforeTagRaw
            .replace(embeddedSeason, "")
            .replace(leadingSeason, "")
            .trim()
            .trimEnd()
        val fromFolder = segments
            .asReversed() // deepest first
            .filterNot { generic.matches(it) || seasonOnly.matches(it) }
            .firstOrNull()
            ?.replace(embeddedSeason, "")
            ?.replace(leadingSeason, "")
            ?.trim()
            .orEmpty()
        // Text before the tag is preferred unless it is only an episode label or a generic word.
        val base = when {
            beforeTag.isNotBlank() && !episodeOnly.matches(beforeTag) && !generic.matches(beforeTag) -> beforeTag
            beforeTag.isBlank() && fromFolder.isNotBlank() -> fromFolder
            marker == null && !episodeOnly.matches(name) && name.isNotBlank() -> name
            fromFolder.isNotBlank() -> fromFolder
            else -> name.replace(leadingCode, "").ifBlank { "Série sem identificação" }
        }
        // Strip episode and season markers and quality tags from the title.
        val cleaned = base.replace(episodeLabel, "")
            .replace(allSeasonTokens, " ")
            .replace(cleanup, "")
            .replace(Regex("""\s+"""), " ")
            .trim()
        val title = (repeatedPrefix.matchEntire(cleaned)?.groupValues?.getOrNull(1) ?: cleaned)
            .take(240)

        // A blank title falls back to a fixed placeholder; season and episode stay -1 when
        // unknown.
        return EpisodeIdentity(title.ifBlank { "Série sem identificação" }, season, episode)
    }
}
