/*
 * Builds and posts a notification that, when tapped, opens VoiceRecognizerActivity with the path
 * of one voice note file. show first creates the channel on Android 8.0 and later. It then builds
 * the notification, using the receive time both in the title and as the subtext, and posts it
 * under a fresh id. Each instance serves the one file and receive time given at construction.
 */
package com.vellemex.voicemessagereco.voiceMessageNotification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import com.vellemex.voicemessagereco.R
import com.vellemex.voicemessagereco.voiceRecognition.VoiceRecognizerActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TranscribeNotifier(private val context: Context, private val voiceMessageFilePath: String, timeReceived: Long) {
    /**
     * The source notification's post time in epoch milliseconds, shown later only as hour and
     * minute.
     */
    private val dateReceived = Date(timeReceived)

    fun show() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val appName = context.getString(R.string.app_name)
        createNotificationChannel(notificationManager, appName)
        // The channel is registered before posting because on API 26+ a notification is posted to
        // a channel by id.
        show(buildNotification(context))
    }

    private fun show(notification: Notification) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(generateUniqueId(), notification)
    }

    private fun generateUniqueId(): Int {
        // Taking the value modulo 10^9 keeps it below Int.MAX_VALUE, so toInt never wraps. For
        // example, 1700000123456 ms gives 123456. Two posts share an id only if they happen in the
        // same millisecond or exactly 10^9 ms apart.
        return (System.currentTimeMillis() % 1000000000).toInt()
    }

    private fun createNotificationChannel(notificationManager: NotificationManager, appName: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val importance = NotificationManager.IMPORTANCE_HIGH
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library

        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance)
        // Lights and vibration are switched off on the channel even though its importance is high.
        channel.enableLights(false)
        channel.enableVibration(false)
        channel.description = appName
        // Register the channel with the system
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildNotification(context: Context): Notification {
        return NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.notifications_icon)
            .setContentTitle(context.getString(R.string.transcribe_message_from, getDateReceivedString()))
            .setAutoCancel(true)
            .setSubText(getDateReceivedString())
            .setOnlyAlertOnce(true)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            .setContentIntent(createPendingIntent(context))
            .build()
    }

    private fun getDateReceivedString(): String {
        // A post time of 14:05 local time yields "14:05". The default locale and time zone are
        // used.
        val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        return simpleDateFormat.format(dateReceived)
    }

    private fun createPendingIntent(context: Context): PendingIntent? {
        val intent = Intent(context, VoiceRecognizerActivity::class.java)
        intent.putExtra(VoiceRecognizerActivity.FILE_PATH_EXTRA_KEY, voiceMessageFilePath)
        // A request code per file keeps each notification's intent, and so its path, its own.
        return PendingIntent.getActivity(context, voiceMessageFilePath.hashCode() /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "DEFAULT_WRITE_IT_BRO_NOTIFICATION_CHANEL_ID"
        private const val NOTIFICATION_CHANNEL_NAME = "DEFAULT_WRITE_IT_BRO_NOTIFICATION_CHANEL_NAME"
    }
}
