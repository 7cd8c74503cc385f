package com.pelmerel.robocarpoli.closure

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.pelmerel.robocarpoli.MainActivity
import com.pelmerel.robocarpoli.R

/**
 * Reminder notifications a day before each coming date of the closure notice (sales end,
 * distribution end, service end), scheduled with AlarmManager.
 */
object ClosureReminders {
    private const val DAY = 24 * 60 * 60L

    /**
     * Schedules the reminders when the user opted in and a notice is active, and cancels them
     * otherwise or when [cancel] is set. Each date keeps its own alarm, so calling it again only
     * replaces them.
     */
    fun reschedule(context: Context, cancel: Boolean = false) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        val notice = ClosureRepository.getVisible()
        val dates = notice?.let { longArrayOf(it.salesEndAt, it.distributionEndAt, it.serviceEndAt) }
        for (index in 0..2) {
            val intent = Intent(context, ClosureReminderReceiver::class.java)
                .putExtra("title", notice?.title ?: context.getString(R.string.closure_title))
                .putExtra("text", notice?.body)
            val pending = PendingIntent.getBroadcast(
                context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val at = (dates?.get(index) ?: 0L) - DAY
            if (cancel || dates == null || !ClosureRepository.getOptedIn() || at <= ClosureRepository.getNow()) {
                alarms.cancel(pending)
            } else {
                alarms.set(AlarmManager.RTC_WAKEUP, at * 1000, pending)
            }
        }
    }
}

/**
 * Shows a reminder; tapping it opens MainActivity with the closure notice.
 */
class ClosureReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val open = Intent(context, MainActivity::class.java).setAction("video.open.closure")
        val tap = PendingIntent.getActivity(
            context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("text"))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val NOTIFICATION_ID = 7000
    }
}
