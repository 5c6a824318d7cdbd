/*
 * Builds case- and accent-insensitive keys, choosing an ASCII fast path or a Unicode path per
 * string; matches uses them for substring search.
 */
package br.com.pelratro.player

import java.text.Normalizer
import java.util.Locale

/** Lowercases and keeps only letters and digits; non-ASCII text is NFD-decomposed first so accents drop out. */
object CatalogSearchKey {
    fun normalize(text: String): String {
        for (char in text) {
            if (char.code > 127) {
                return Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
                    .filter { it.isLetterOrDigit() }
            }
        }
        val builder = StringBuilder(text.length)
        for (char in text) {
            val code = char.code
            // Uppercase A–Z shifts by 32 to lowercase, digits and lowercase stay, all else is
            // skipped: "Ab-1" gives "ab1".
            when (code) {
                in 65..90 -> builder.append((code + 32).toChar())
                in 97..122, in 48..57 -> builder.append(char)
            }
        }
        return builder.toString()
    }

    fun matches(title: String, query: String): Boolean {
        val needle = normalize(query)
        // A query normalizing to nothing, like "!!", never matches.
        return needle.isNotEmpty() && normalize(title).contains(needle)
    }
}
