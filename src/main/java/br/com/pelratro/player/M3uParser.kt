/*
 * Parses M3U playlist text into M3uEntry records by streaming it line by line. parseEach is the
 * core: it keeps per-entry metadata from the latest #EXTINF (and #EXTGRP) line and emits an entry
 * when a non-comment URL line follows, then clears that metadata. parse and parseReader collect
 * parseEach's output into a list. The #EXTM3U header's guide URL goes to a separate callback. URLs
 * are resolved against an optional base, and only http, https and rtsp targets are kept.
 */
package br.com.pelratro.player

import java.io.BufferedReader
import java.io.Reader
import java.net.URI

object M3uParser {
    /**
     * Each value may be double-quoted, single-quoted or bare. A bare value stops at whitespace or
     * a comma. A key matches only at the start or after whitespace, so a name such as x-tvg-id
     * does not match tvg-id.
     */
    private val attributePatterns = mapOf(
        "tvg-name" to Regex("""(?:^|\s)tvg-name\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s,]+))""", RegexOption.IGNORE_CASE),
        "tvg-logo" to Regex("""(?:^|\s)tvg-logo\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s,]+))""", RegexOption.IGNORE_CASE),
        "tvg-id" to Regex("""(?:^|\s)tvg-id\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s,]+))""", RegexOption.IGNORE_CASE),
        "description" to Regex("""(?:^|\s)(?:description|tvg-desc|synopsis|plot)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s,]+))""", RegexOption.IGNORE_CASE),
        "url-tvg" to Regex("""(?:^|\s)(?:url-tvg|x-tvg-url|tvg-url)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s,]+))""", RegexOption.IGNORE_CASE),
        "group-title" to Regex("""(?:^|\s)group-title\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s,]+))""", RegexOption.IGNORE_CASE)
    )

    fun parse(text: String, baseUrl: String? = null): List<M3uEntry> =
        text.reader().use { reader -> parseReader(reader, baseUrl).entries }

    fun parseReader(
        reader: Reader,
        baseUrl: String? = null
    ): M3uParseResult {
        val entries = mutableListOf<M3uEntry>()
        parseEach(reader, baseUrl) { entries.add(it) }
        return M3uParseResult(entries, false)
    }

    fun parseEach(
        reader: Reader,
        baseUrl: String? = null,
        onHeader: (String) -> Unit = {},
        onEntry: (M3uEntry) -> Unit
    ): Int {
        // An unparseable base becomes null, so relative URL lines then resolve to null and are
        // skipped.
        val base = baseUrl?.let { runCatching { URI(it) }.getOrNull() }
        var count = 0
        var group = ""
        var name = ""
        var tvgLogo = ""
        var tvgId = ""
        var description = ""
        var groupDeclared = false
        var nextExtGroup = ""
        // Both paths read lazily, so large playlists are never held in memory as a whole.
        val lines: Sequence<String> = when (reader) {
            is BufferedReader -> reader.lineSequence()
            else -> reader.buffered(262_144).lineSequence()
        }
        lines.forEach { rawLine ->
            val line = rawLine.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) return@forEach
            when {
                line.startsWith("#EXTM3U", true) -> {
                    // A quoted value may list several comma-separated guide URLs; only the first
                    // is kept, and only if it resolves to http or https.
                    attribute(line, "url-tvg").substringBefore(',').trim().takeIf(String::isNotBlank)?.let { epgUrl ->
                        resolveUrl(epgUrl, base)
                            ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                            ?.let(onHeader)
                    }
                }
                line.startsWith("#EXTINF:", true) -> {
                    val comma = unquotedComma(line)
                    // Offset 8 skips "#EXTINF:". For #EXTINF:-1 tvg-name="A, B",News the comma
                    // inside quotes is ignored, so the display name is News.
                    val info = if (comma >= 0) line.substring(8, comma) else line.substring(8)
                    val display = if (comma >= 0) line.substring(comma + 1).trim() else ""
                    val attributes = quickAttributes(info)
                    name = display.ifBlank { attributes.name }
                    // group-title wins; otherwise the most recent #EXTGRP is used, and that value
                    // carries over to later entries because it is not cleared after each URL.
                    group = attributes.group.ifBlank { nextExtGroup }
                    groupDeclared = true
                    tvgLogo = attributes.logo
                    tvgId = attributes.tvgId
                    description = attributes.description.take(4000)
                }
                line.startsWith("#EXTGRP:", true) -> {
                    nextExtGroup = line.substringAfter(':').trim()
                    // Handles #EXTGRP placed after #EXTINF: it fills the current entry's group
                    // only when an #EXTINF is pending and it set no group.
                    if (groupDeclared && group.isBlank()) {
                        group = nextExtGroup
                    }
                }
                // Every non-comment line is treated as a stream URL. The pending metadata below is
                // cleared even when the URL fails to resolve.
                !line.startsWith('#') -> {
                    resolveUrl(line, base)?.let { url ->
                        val title = name.ifBlank {
                            val fallback = "Canal ${count + 1}"
                            try {
                                URI(url).path?.substringAfterLast('/')?.takeIf(String::isNotBlank)
                            } catch (e: Exception) {
                                null
                            } ?: fallback
                        }
                        if (url.length <= 8192) {
                            onEntry(
                                M3uEntry(
                                    title.take(512),
                                    group.ifBlank { "Sem categoria" }.take(256),
                                    url,
                                    tvgLogo.take(2048),
                                    tvgId.take(256),
                                    description.take(4000)
                                )
                            )
                        }
                        // Counts every resolved URL line, including those over the length limit
                        // that were not passed to onEntry.
                        count++
                    }
                    group = ""
                    groupDeclared = false
                    name = ""
                    tvgLogo = ""
                    tvgId = ""
                    description = ""
                }
            }
        }
        return count
    }

    // Index of the first comma that is not inside single or double quotes, or -1.
    private fun unquotedComma(input: String): Int {
        // The quote that opened a run stays open until the same character appears, so ' inside
        // "..." is ignored. An unclosed quote makes the result -1.
        var quote: Char? = null
        input.forEachIndexed { index, char ->
            when {
                char == '"' || char == '\'' -> {
                    quote = if (quote == null) char else if (quote == char) null else quote
                }
                char == ',' && quote == null -> return index
            }
        }
        return -1
    }

    private fun attribute(metadata: String, key: String): String {
        // An unknown key or no match yields an empty string rather than null.
        val match = attributePatterns[key]?.find(metadata) ?: return ""
        val value = match.groups[1]?.value ?: match.groups[2]?.value ?: match.groups[3]?.value ?: ""
        return value.trim()
    }

    private data class Attributes(
        val name: String,
        val group: String,
        val logo: String,
        val tvgId: String,
        val description: String
    )

    /**
     * Hand-written scanner that covers the same keys as the regex table except the guide URL keys.
     * It is used for #EXTINF attributes. A later duplicate key overwrites an earlier one.
     */
    private fun quickAttributes(info: String): Attributes {
        var name = ""
        var group = ""
        var logo = ""
        var tvgId = ""
        var description = ""
        var index = 0
        val size = info.length
        while (index < size) {
            // Leading non-letters such as "-1 " before the first key are skipped. Each loop pass
            // consumes at least one letter, so the loop always ends.
            while (index < size && !info[index].isLetter()) index++
            val keyStart = index
            while (index < size && (info[index].isLetterOrDigit() || info[index] == '-')) index++
            val keyEnd = index
            while (index < size && info[index].isWhitespace()) index++
            if (index >= size || info[index] != '=') continue
            index++
            while (index < size && info[index].isWhitespace()) index++
            val value: String
            if (index < size && (info[index] == '"' || info[index] == '\'')) {
                val quote = info[index]
                val valueStart = ++index
                // An unclosed quote runs the value to the end of the input.
                while (index < size && info[index] != quote) index++
                value = info.substring(valueStart, index)
                if (index < size) index++
            } else {
                val valueStart = index
                while (index < size && !info[index].isWhitespace() && info[index] != ',') index++
                value = info.substring(valueStart, index)
            }
            when {
                // Both a case-insensitive prefix match and an equal length are required, so
                // tvg-names does not match tvg-name.
                info.regionMatches(keyStart, "tvg-name", 0, 8, true) && keyEnd - keyStart == 8 -> name = value
                info.regionMatches(keyStart, "group-title", 0, 11, true) && keyEnd - keyStart == 11 -> group = value
                info.regionMatches(keyStart, "tvg-logo", 0, 8, true) && keyEnd - keyStart == 8 -> logo = value
                info.regionMatches(keyStart, "tvg-id", 0, 6, true) && keyEnd - keyStart == 6 -> tvgId = value
                info.regionMatches(keyStart, "description", 0, 11, true) && keyEnd - keyStart == 11 ||
                    info.regionMatches(keyStart, "tvg-desc", 0, 8, true) && keyEnd - keyStart == 8 ||
                    info.regionMatches(keyStart, "synopsis", 0, 8, true) && keyEnd - keyStart == 8 ||
                    info.regionMatches(keyStart, "plot", 0, 4, true) && keyEnd - keyStart == 4 -> {
                    description = value
                }
            }
        }
        return Attributes(name.trim(), group.trim(), logo.trim(), tvgId.trim(), description.trim())
    }

    private fun resolveUrl(value: String, base: URI?): String? {
        // Well-formed absolute HTTP(S) URLs are accepted as-is without URI parsing.
        if (
            (value.startsWith("http://", true) || value.startsWith("https://", true)) &&
            value.all { it.code in 0x21..0x7E } &&
            value.indexOf('/', value.indexOf("://") + 3) > value.indexOf("://") + 3 &&
            !value.any { it == '\\' || it == '"' || it == '<' || it == '>' || it == '{' || it == '}' }
        ) return value

        return try {
            // Spaces are encoded first because java.net.URI rejects them.
            val parsed = URI(value.replace(" ", "%20"))
            val resolved = if (parsed.isAbsolute) parsed else base?.resolve(parsed)
            // toASCIIString percent-encodes any non-ASCII characters in the result.
            resolved?.takeIf { it.scheme?.lowercase() in listOf("https", "http", "rtsp") }?.toASCIIString()
        } catch (e: Exception) {
            null
        }
    }
}
