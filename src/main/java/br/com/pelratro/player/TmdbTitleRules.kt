/*
 * Reduces IPTV playlist names to plain titles for TMDB search, and detects markers that a listing
 * is subtitled. clean removes in order the episode code and anything after it, a season suffix, a
 * parenthesised year, subtitle markers, quality tags and bracketed text, then turns dots and
 * underscores into spaces. For example "Show.Name.S01E02.1080p" becomes "Show Name". If nothing is
 * left, the trimmed original is returned.
 */
package br.com.pelratro.player

object TmdbTitleRules {
  fun hasLegendMarker(name: String): Boolean =
    legendTag.containsMatchIn(name) ||
      legendSuffix.containsMatchIn(name.trim()) ||
      isolatedL.containsMatchIn(name.trim())

  fun clean(name: String): String = name
    .replace(episode, "")
    .replace(seasonSuffix, "")
    .replace(releaseYear, "")
    .replace(legendTag, " ")
    .replace(legendSuffix, " ")
    .replace(isolatedL, " ")
    .replace(extras, " ")
    .replace(Regex("[._]+"), " ")
    .replace(Regex("\\s+"), " ")
    .trim(' ', '-', ':', '|', '•')
    .ifBlank { name.trim() }

  private val episode = Regex("(?i)\\bS\\d{1,2}\\s*[._ -]*E\\d{1,3}\\b.*$|\\b\\d{1,2}x\\d{1,3}\\b.*$")
  private val seasonSuffix = Regex("(?i)\\s+(?:S\\d{1,2}|temporada\\s*\\d{1,2})\\b.*$")
  private val releaseYear = Regex("\\((?:19|20)\\d{2}\\)")
  private val legendTag = Regex("(?i)[\\[(]\\s*(?:L|LEG|LEGENDAD[OA]|SUB|SUBTITULAD[OA])\\s*[\\])]")
  private val legendSuffix = Regex("(?i)\\s*(?:[-|•]\\s*)?\\b(?:LEGENDAD[OA]|LEG|SUBTITULAD[OA]|SUB)\\s*$")
  private val isolatedL = Regex("(?i)\\s+[-|•]\\s*L\\s*$")
  private val extras = Regex("(?i)\\b(?:4k|uhd|fhd|hdr10?|1080p|720p|dublado|legendado|dual audio|bluray|web-dl|h\\.?265|h\\.?264)\\b|\\[[^]]*]")
}
