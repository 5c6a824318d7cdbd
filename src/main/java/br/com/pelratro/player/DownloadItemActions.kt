package br.com.pelratro.player

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.offline.Download

// The button actions of DownloadItemContent's row, each one an action class of the downloads page.

/** "▶ Assistir" on a finished download. */
internal fun playDownload(activity: ComponentActivity, download: Download, item: OrbitaOffline.Item): () -> Unit =
    PlayDownloadAction(activity, download, item)

@Composable
internal fun RowScope.downloadActionLabel(
    item: OrbitaOffline.Item,
    access: MutableState<OrbitaSessionContract.ProfileAccess>,
    permittedIds: MutableState<Set<String>>,
) = with(DownloadLabel(item, access, permittedIds)) { Label() }

internal fun retryDownload(activity: ComponentActivity, item: OrbitaOffline.Item, message: MutableState<String>): () -> Unit =
    RetryFailedAction(activity, item, message)

internal fun resumeDownload(activity: ComponentActivity, item: OrbitaOffline.Item, message: MutableState<String>): () -> Unit =
    { OrbitaOffline.resume(activity, item.id, MessageSink(message)) }

internal fun pauseDownload(activity: ComponentActivity, item: OrbitaOffline.Item): () -> Unit =
    DownloadsPagePauseAction(activity, item)

/** Stages the item for the host's removal dialog; nothing is deleted here. */
internal fun confirmDeleteAction(item: OrbitaOffline.Item, confirmDelete: MutableState<OrbitaOffline.Item?>): () -> Unit =
    { confirmDelete.value = item }
