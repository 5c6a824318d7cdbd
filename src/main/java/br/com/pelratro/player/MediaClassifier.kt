/*
 * Decides whether an M3U entry is live, a movie or a series. Evidence is tried in a fixed order:
 * keywords in URL path segments, then keywords in the accent-stripped group name, then an episode
 * pattern in the entry name, with LIVE as the default. The object-level classify recomputes group
 * hints on every call. ImportSession keeps them in a bounded per-instance cache, so entries
 * sharing a group scan the regexes once.
 */
package br.com.pelratro.player

import java.net.URI
import java.text.Normalizer

/** Classifica uma entrada M3U como ao vivo, filme ou série. */
object MediaClassifier {
    /**
     * Keywords must be bounded by non-alphanumerics, so "tvshow" or "filmes2" do not match; the
     * patterns are lowercase and unaccented because group names pass through normalize first.
     */
    private val tvGroup = Regex("(?:^|[^a-z0-9])(canais?|tv|ao vivo|24 horas|24h|live|radio|esportes ao vivo)(?:$|[^a-z0-9])")
    private val moviesGroup = Regex("(?:^|[^a-z0-9])(filmes?|movies?|cinema|vod|longas?)(?:$|[^a-z0-9])")
    private val seriesGroup = Regex("(?:^|[^a-z0-9])(series?|seriados?|episodios?|temporadas?|season)(?:$|[^a-z0-9])")
    /**
     * Matches episode markers such as "S01E02", "s1 . e10" or "2x05".
     */
    private val episodeName = Regex("(?i)\\bS\\d{1,2}\\s*[. _-]*E\\d{1,3}\\b|\\b\\d{1,2}x\\d{1,3}\\b")

    /**
     * NFD splits accented letters into a base letter plus a mark, and removing the marks turns
     * "Séries" into "series".
     */
    private fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase()

    private data class GroupHints(val tv: Boolean, val series: Boolean, val movies: Boolean)

    /**
     * The map is access-ordered, so each lookup refreshes an entry; once the size passes 512, the
     * least recently used group is dropped.
     */
    private class GroupHintCache : LinkedHashMap<String, GroupHints>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, GroupHints>): Boolean = size > 512
    }

    private fun groupHints(groupName: String): GroupHints {
        val group = normalize(groupName)
        return GroupHints(tv = tvGroup.containsMatchIn(group), series = seriesGroup.containsMatchIn(group), movies = moviesGroup.containsMatchIn(group))
    }

    private fun uriPath(url: String) = try { URI(url).path } catch (e: Exception) { null }

    private fun pathKind(url: String): MediaKind? {
        // For http(s) URLs the path is cut by hand, from the first slash after the authority up to
        // any query or fragment. If it holds '%' or '\\', URI parsing is used instead.
        val path = if (url.startsWith("http://", true) || url.startsWith("https://", true)) {
            val start = url.indexOf('/', url.indexOf("://") + 3)
            if (start < 0) "" else {
                val query = url.indexOf('?', start).takeIf { it >= 0 } ?: url.length
                val fragment = url.indexOf('#', start).takeIf { it >= 0 } ?: url.length
                url.substring(start, minOf(query, fragment)).takeUnless { '%' in it || '\\' in it } ?: uriPath(url).orEmpty()
            }
        } else uriPath(url).orEmpty()
        if (path.isEmpty()) return null

        var movie = false
        var live = false
        var index = 0
        while (index < path.length) {
            // Leading slashes are skipped, so empty segments are ignored. Each segment is compared
            // whole and case-insensitively: "/Movie/a/1.mp4" sets movie, but "/movies2/" does not.
            while (index < path.length && path[index] == '/') index++
            val end = path.indexOf('/', index).takeIf { it >= 0 } ?: path.length
            if (index != end) {
                when {
                    (path.regionMatches(index, "series", 0, 6, true) && end - index == 6) ||
                        (path.regionMatches(index, "serie", 0, 5, true) && end - index == 5) -> return MediaKind.SERIES
                    (end - index == 5 && path.regionMatches(index, "movie", 0, 5, true)) ||
                        (end - index == 6 && path.regionMatches(index, "movies", 0, 6, true)) ||
                        (end - index == 3 && path.regionMatches(index, "vod", 0, 3, true)) -> movie = true
                    end - index == 4 && path.regionMatches(index, "live", 0, 4, true) -> live = true
                }
            }
            index = end
        }
        // A series segment returns at once; otherwise movie wins over live when both appear.
        return when { movie -> MediaKind.MOVIE; live -> MediaKind.LIVE; else -> null }
    }

    private fun classify(entry: M3uEntry, hints: GroupHints): MediaKind {
        pathKind(entry.url)?.let { return it }
        if (hints.tv) return MediaKind.LIVE
        // Sinais contraditórios no próprio grupo (séries e filmes) continuam neutros
        // e deixam o nome do item decidir.
        if (hints.series && !hints.movies) return MediaKind.SERIES
        if (hints.movies && !hints.series) return MediaKind.MOVIE
        return when {
            episodeName.containsMatchIn(entry.name) -> MediaKind.SERIES
            else -> MediaKind.LIVE
        }
    }

    fun classify(entry: M3uEntry): MediaKind = classify(entry, groupHints(entry.group))

    /** Cache volátil para um único lote. Nunca substitui a decisão do caminho da URL. */
    class ImportSession {
        private val groups = GroupHintCache()

        fun classify(entry: M3uEntry): MediaKind {
            val hints = groups[entry.group] ?: groupHints(entry.group).also { groups[entry.group] = it }
            return classify(entry, hints)
        }
    }
}
