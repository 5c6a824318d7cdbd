/*
 * Treats a download as owned only when it is non-null and its request belongs to the active
 * source.
 */
package br.com.pelratro.player

import androidx.media3.exoplayer.offline.Download

internal fun Download?.isOwned(activity: PlayerActivity): Boolean =
    this != null && OrbitaOffline.belongsToActiveSource(activity, request)
