/*
 * Runs the download service for video downloads, handing the base class the app-wide
 * DownloadManager and building its foreground progress notification from each download's title and
 * language. Each download's request data is a string that DownloadKey.destruct turns into a video
 * key and a language. On every download change, completed and removing downloads post
 * DownloadsUpdated, and completed or failed ones also get their own auto-cancelling notification.
 * Those notifications take ids from a counter in the companion object that starts after the
 * foreground id. createVideoIntent reads that counter as its request code before onDownloadChanged
 * advances it, so a notification and its tap intent share one number.
 */
package com.pelmerel.robocarpoli

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.pelmerel.roilab.assets.DownloadKey
import com.pelmerel.roilab.assets.I18N
import com.pelmerel.roilab.assets.NotificationCenter
import com.pelmerel.roilab.assets.Videos
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Scheduler

class PoliDownloadService: DownloadService(FOREGROUND_NOTIFICATION_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, PoliApp.DOWNLOAD_NOTIFICATION_CHANNEL_ID, R.string.exo_download_notification_channel_name, R.string.exo_download_notification_channel_desc) {

    init {
        Log.d(TAG, "DownloadService initialized.")
        // Each new service instance restarts the shared counter at 2, so extra notifications never
        // reuse the foreground id 1.
        nextNotificationId = FOREGROUND_NOTIFICATION_ID + 1
    }

    override fun getDownloadManager(): DownloadManager {
        return PoliApp.instance.downloadManager
    }


    override fun getForegroundNotification(downloads: MutableList<Download>): Notification {
        // The fold joins "Title(language string)" entries with ", ", e.g. videos A and B give
        // "A(..), B(..)"; a download whose data doesn't decode or whose video isn't found is
        // skipped through ?: acc, so the result stays null when none resolve.
        val updateStrings = downloads.fold(null as String?) { acc, download ->
            DownloadKey.destruct(download.request.data.toString(Charsets.UTF_8))?.let { key ->
                Videos.instance.getVideo(key.first)?.let { video ->
                    val language = key.second
                    val download_string = "${video.getTitle()}(${I18N.strings.get(language)})"
                    if (acc == null) download_string else "$acc, $download_string"
                }
            } ?: acc
        }
        // There is no tap intent here, and the joined titles, possibly null, become the progress
        // message.
        return PoliApp.instance.downloadNotificationHelper.buildProgressNotification(this, R.drawable.ic_download, null, updateStrings, downloads)

    }

    override fun getScheduler(): Scheduler? {
        // From Android 12 the service gets no scheduler, while older versions use a platform job
        // under JOB_ID.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) null else PlatformScheduler(this, JOB_ID);
    }


    /**
     * This implementation avoids to create a notification with the same id as the foreground.
     */
    override fun onDownloadChanged(download: Download) {
        Log.d(TAG,"1")

        // Both states pass the raw request data string, so listeners can tell which download
        // changed.
        when(download.state) {
            Download.STATE_COMPLETED -> NotificationCenter.instance.post(NotificationCenter.Name.DownloadsUpdated,
                download.request.data.toString(Charsets.UTF_8)
            )
            Download.STATE_REMOVING -> NotificationCenter.instance.post(NotificationCenter.Name.DownloadsUpdated,
                download.request.data.toString(Charsets.UTF_8)
            )
            else -> {}
        }

        Log.d(TAG,"2")


        // This stays null for other states or when the key or video can't be resolved, and then
        // nothing is posted.
        var notification: Notification? = null

        when (download.state) {
            Download.STATE_COMPLETED -> {
                val whole_string = String(download.request.data, Charsets.UTF_8)
                DownloadKey.destruct(whole_string)?.let { key ->
                    Videos.instance.getVideo(key.first)?.let { video ->
                        val language = key.second
                        // This runs before nextNotificationId is advanced, so the intent's request
                        // code equals the id this notification gets below.
                        val intent = createVideoIntent(key.first, language)
                        val updateString = "${video.getTitle()}(${I18N.strings.get(language)})"
                        // The helper gives a finished, non-ongoing notification with its "completed" message.
                        val notificationBuilder = PoliApp.instance.downloadNotificationHelper.buildDownloadCompletedNotification(this,
                            R.drawable.ic_download_done,
                            intent,
                            updateString,
                        )
                        // Assigning flags replaces any flags the helper set, leaving only
                        // auto-cancel, so a tap dismisses it.
                        notificationBuilder.flags = Notification.FLAG_AUTO_CANCEL
                        notification = notificationBuilder
                    }
                }
            }
            Download.STATE_FAILED -> {

                val whole_string = String(download.request.data, Charsets.UTF_8)
                DownloadKey.destruct(whole_string)?.let { key ->
                    Videos.instance.getVideo(key.first)?.let { video ->
                        val language = key.second
                        val updateString = "${video.getTitle()}(${I18N.strings.get(language)})"
                        // A failed download's notification has no tap intent.
                        val notificationBuilder = PoliApp.instance.downloadNotificationHelper.buildDownloadFailedNotification(this,
                            R.drawable.ic_download_done,
                            null,
                            updateString,
                        )
                        notificationBuilder.flags = Notification.FLAG_AUTO_CANCEL
                        notification = notificationBuilder
                    }
                }

            }
            else -> {}
        }
        Log.d(TAG,"3")

        if (notification != null) {
            // The post-increment gives each completed or failed notification a fresh id, so it
            // doesn't replace an earlier one.
            val notificationId = nextNotificationId++
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, notification)
        }
    }

    /**
     * All downloads in the shared manager are paused before the service stops itself.
     */
    override fun onTimeout(startId: Int, startFlags: Int) {
        PoliApp.instance.downloadManager.pauseDownloads()
        stopSelf()
    }


    /**
     * The result is null when the video key isn't found. Otherwise MainActivity receives the
     * season key, video id and language as extras.
     */
    private fun createVideoIntent(videoKey: String, language: String): PendingIntent? {
        return Videos.instance.getVideo(videoKey)?.let { video ->
            val intent = Intent(this, MainActivity::class.java)
            // If MainActivity is already in the back stack, the activities above it are cleared.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.action = "android.intent.action.VIEW"
            intent.putExtra("seasonKey",video.seasonKey)
            intent.putExtra("videoKey",video.id)
            intent.putExtra("videoLanguage",language)

            // The request code is the id this notification will take, so each keeps its own
            // PendingIntent and extras.
            PendingIntent.getActivity(this, nextNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }
    companion object {
        private const val JOB_ID = 1248
        private const val FOREGROUND_NOTIFICATION_ID = 1
        /**
         * This field lives in the companion object, so it is shared by every instance and survives
         * between services until init resets it.
         */
        private var nextNotificationId = FOREGROUND_NOTIFICATION_ID + 1
        private const val TAG = "DownloadService"
    }
}
