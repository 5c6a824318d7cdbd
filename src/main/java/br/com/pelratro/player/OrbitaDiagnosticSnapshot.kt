/*
 * Holds preformatted diagnostic strings and turns them into a plain-text report for sharing.
 */
package br.com.pelratro.player

/** Snapshot local de diagnóstico. */
data class OrbitaDiagnosticSnapshot(
    val network: String,
    val catalog: String,
    val freeSpace: String,
    val cachedImages: String,
    val downloads: String,
    val lastHttpError: String,
) {
    /**
     * The version appears only in the header. Field values are inserted as given, one per line,
     * and the report ends with a fixed line.
     */
    fun shareableReport(version: String): String = listOf(
        "ÓRBITA Player $version — diagnóstico local",
        "Rede: $network", "Catálogo: $catalog", "Espaço livre: $freeSpace",
        "Cache: $cachedImages", "Downloads: $downloads",
        "Última falha de reprodução: $lastHttpError",
        "Sem URL, PIN, usuário, senha, código ou identificador de aparelho.",
    ).joinToString("\n")
}
