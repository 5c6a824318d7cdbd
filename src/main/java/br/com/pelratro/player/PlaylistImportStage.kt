/*
 * Import stages reported to callers; refresh shows status only for INDEXING.
 */
package br.com.pelratro.player

enum class PlaylistImportStage {
    READING,
    INDEXING,
}
