/*
 * Splits category names into path segments on separators such as |, ›, », spaced > or /, and
 * colon-space. Generic root words for the media kind are dropped from the front, and blank input
 * becomes "Sem categoria". children keeps folders whose visible segments start with the given path
 * and sums their counts under the next label, in first-seen order. It records the folder name when
 * a folder ends exactly at that level.
 */
package br.com.pelratro.player

import kotlin.text.Regex

/** Constrói níveis para nomes como CATEGORIA | SUBCATEGORIA. */
object FolderTree {
    private val separators = Regex("""\s*(?:\||[›»]|\s+>\s+|\s*:\s+|\s+/\s+)\s*""")

    private fun repeatedRoot(label: String, kind: MediaKind): Boolean {
        val value = label.trim().lowercase()
        return when (kind) {
            MediaKind.MOVIE -> value in setOf("filmes", "filme", "movies", "movie", "vod")
            MediaKind.SERIES -> value in setOf("séries", "series", "série", "serie", "seriados")
            MediaKind.LIVE -> value in setOf("canais", "canal", "tv", "tv ao vivo", "ao vivo")
        }
    }

    fun visibleSegments(raw: String, kind: MediaKind): List<String> {
        val segments = segments(raw)
        var remove = 0
        // Stops before the last segment, so a name like "Filmes" alone keeps one segment.
        while (remove < segments.lastIndex && repeatedRoot(segments[remove], kind)) remove++
        return segments.drop(remove)
    }

    fun segments(raw: String): List<String> =
        raw.split(separators).map { it.trim() }.filter { it.isNotBlank() }.ifEmpty { listOf("Sem categoria") }

    fun children(
        groups: List<CategoryFolder>,
        path: List<String>,
        kind: MediaKind,
    ): List<DirectoryNode> {
        data class Builder(var total: Int = 0, var group: String? = null, var child: Boolean = false)
        val result = linkedMapOf<String, Builder>()
        groups.forEach { folder ->
            val segments = visibleSegments(folder.name, kind)
            if (segments.size < path.size + 1) return@forEach
            if (path.indices.any { index -> segments[index] != path[index] }) return@forEach
            val label = segments[path.size]
            val builder = result.getOrPut(label) { Builder() }
            builder.total += folder.count
            /**
             * One label can get both a group and the child flag, and a later folder name replaces
             * an earlier one.
             */
            if (segments.size == path.size + 1) builder.group = folder.name else builder.child = true
        }
        return result.map { (label, builder) ->
            DirectoryNode(label, builder.total, builder.group, builder.child)
        }
    }
}
