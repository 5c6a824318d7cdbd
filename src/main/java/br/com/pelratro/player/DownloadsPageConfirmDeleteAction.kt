/*
 * Callback that stores the item's id in confirmDelete when invoked, overwriting any earlier value.
 */
package br.com.pelratro.player

import androidx.compose.runtime.MutableState

internal class DownloadsPageConfirmDeleteAction(
    private val item: OrbitaOffline.Item, private val confirmDelete: MutableState<String?>
) : () -> Unit {
    override fun invoke() { confirmDelete.value = item.id }
}
