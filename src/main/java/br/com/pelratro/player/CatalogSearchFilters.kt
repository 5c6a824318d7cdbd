/*
 * Stateless checks deciding whether search input counts as a filter.
 */
package br.com.pelratro.player

object CatalogSearchFilters {
    /**
     * Returns the trimmed year only for four digits within 1900–2099; "1899" gives null.
     */
    fun validYear(raw: String): String? = raw.trim().takeIf { it.length == 4 && it.all(Char::isDigit) && it.toIntOrNull() in 1900..2099 }

    fun hasFilters(text: String, category: String, year: String): Boolean =
        text.trim().length >= 2 || category.trim().length >= 2 || validYear(year) != null

    fun allowsSection(section: String, kind: String): Boolean = section == "TODOS" || section == kind
}
