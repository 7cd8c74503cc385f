package com.pelmerel.robocarpoli

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelmerel.roilab.assets.I18N

class PoliNotificationService : FirebaseMessagingService() {

    private fun sendNotification(
        title: String,
        body: String,
        data: Map<String, String>
    ) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The data pairs become extras, as the push service passes them when it shows a message
        // itself, so seasonKey and videoKey open that season and video.
        data.forEach { intent.putExtra(it.key, it.value) }
        // FLAG_ONE_SHOT makes the tap action usable only once; the notification id is the request
        // code, so each message keeps its own extras.
        val pendingIntent =
            PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Data entries are appended to the body as " [key = value]" pairs; an empty map leaves the
        // body unchanged.
        var data_str = ""
        data.forEach {
            data_str += " [${it.key} = ${it.value}]"
        }
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(body + data_str)
        notificationBuilder.setAutoCancel(true)
        // Default notification sound with notification audio attributes.
        notificationBuilder.setSound(defaultSoundUri)
        notificationBuilder.setContentIntent(pendingIntent)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel that already exists has no effect, so calling this for every message
        // is harmless.
        val channel = NotificationChannel(
            channelId,
            getString(R.string.app_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationManager.createNotificationChannel(channel)
        // Ids start at 5000 and grow per message, so each push notification stays separate.
        notificationManager.notify(notificationId++, notificationBuilder.build())

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        var title = getString(R.string.app_name)

        // Messages without a notification payload, or without a body, show nothing.
        remoteMessage.notification?.let { notification ->
            notification.title?.let { title = I18N.strings.get(it) }
            notification.body?.let { body ->
                // If body is short enough to be a resource key, map it to the relevant I18N string.
                val localizedBody = if (body.length <= 32) I18N.strings.get(body) else body

                sendNotification(title, localizedBody, remoteMessage.data)
            }
        }
    }

    override fun onNewToken(token: String) {
    }


    companion object {
        private const val TAG = "Messaging"
        private var notificationId = 5000
    }

}
