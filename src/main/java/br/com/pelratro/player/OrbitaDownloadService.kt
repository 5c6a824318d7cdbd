/*
 * Runs Media3 downloads as a foreground service with notification id 2_207. It uses the
 * DownloadManager from OrbitaOffline and a progress notification built by OrbitaOffline's helper
 * with the system download icon.
 */
package br.com.pelratro.player

import android.app.Notification
import android.content.Context
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler

class OrbitaDownloadService : DownloadService(2_207) {
    override fun getDownloadManager(): DownloadManager = OrbitaOffline.manager(this)

    /**
     * No Scheduler is supplied, so requirement-based restarts are not scheduled by this service.
     */
    override fun getScheduler(): Scheduler? = null

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification = OrbitaOffline.notificationHelper(this).buildProgressNotification(
        this,
        android.R.drawable.stat_sys_download,
        null,
        null,
        downloads,
        notMetRequirements
    )
}
