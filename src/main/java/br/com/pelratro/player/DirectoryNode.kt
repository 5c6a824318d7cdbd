/*
 * Holds one folder level from FolderTree.children: label, summed count, exact group, deeper
 * levels.
 */
package br.com.pelratro.player

data class DirectoryNode(
    val label: String,
    val count: Int,
    val group: String?,
    val hasChildren: Boolean
)
