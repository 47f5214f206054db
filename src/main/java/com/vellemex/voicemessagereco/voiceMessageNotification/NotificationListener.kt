/*
 * Watches posted notifications for WhatsApp voice messages and, for each note not yet announced,
 * shows a notification offering its transcription. Control runs from onNotificationPosted through
 * three filters: the package name, the message text pattern and the TranscribeNotifierToggler
 * state. The newest file in the voice notes folder is then checked against VoiceNotesLog. Its path
 * is recorded before the notifier is shown, so a repeated notification for the same file stops at
 * the log check.
 */
package com.vellemex.voicemessagereco.voiceMessageNotification

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.support.annotation.WorkerThread
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File

class NotificationListener: NotificationListenerService() {
    companion object {
        private val LOG_TAG = NotificationListener::class.java.simpleName
    }

    private val voiceNotesLog = VoiceNotesLog(this)

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // If someone sent you a whatsapp voice note and the notification is disabled,
        // then this will ignore that whatsapp notification.
        try {
            tryReadingNotification(sbn)
        } catch (ex: Exception) {
            Log.e(LOG_TAG, "Notification consuming failed", ex)
            Crashlytics.logException(ex)
        }
    }

    private fun tryReadingNotification(sbn: StatusBarNotification) {
        // The package check runs first. The toggler check needs both permissions and the saved
        // flag.
        if (sbn.packageName != "com.whatsapp" || !isVoiceMessage(sbn) || !TranscribeNotifierToggler(this).isEnabled) {
            return
        }

        onVoiceNoteNotificationReceived(sbn)
    }

    private fun onVoiceNoteNotificationReceived(sbn: StatusBarNotification) {
        // The file is found on disk rather than through the notification: the newest file there is
        // taken as the note that was announced.
        val voiceMessageFilePath = getLastVoiceNoteFilePath()
        if(!voiceNotesLog.isNewNote(voiceMessageFilePath)) {
            return
        }

        onNewVoiceNoteNotificationReceived(voiceMessageFilePath, sbn)
    }

    private fun onNewVoiceNoteNotificationReceived(voiceMessageFilePath: String, sbn: StatusBarNotification) {
        voiceNotesLog.logNewestNote(voiceMessageFilePath)
        TranscribeNotifier(this, voiceMessageFilePath, sbn.postTime).show()
        FirebaseAnalytics.getInstance(this).logEvent("AUTO_TRANS_NOTIFICATION_SHOWED", Bundle())
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // We don't use this event.
    }

    private fun isVoiceMessage(sbn: StatusBarNotification): Boolean {
        val text = sbn.notification.extras.get("android.text") ?: return false // if no extra text exists then it's not any whatsapp message
        // The whole text must match: a fixed leading character, a space, any text, then a 24-hour
        // time in parentheses, such as "(9:05)" or "(23:59)".
        val audioNotificationTextPatter = "\\uD83C\\uDFA4 .* \\(([01]?[0-9]|2[0-3]):[0-5][0-9]\\)".toRegex()
        return text.toString().matches(audioNotificationTextPatter)
    }

    @WorkerThread
    private fun getLastVoiceNoteFilePath(): String {
        val voiceNotesFolder =
            File(Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/WhatsApp Voice Notes/")

        val folders: Array<File> = voiceNotesFolder.listFiles()
        // Sorting by name and taking the last picks the subfolder whose name sorts highest. The
        // same rule then picks the file inside it.
        val latestWeekNotesDir = folders.sortedBy { it.name }.last()

        val latestWeekNotes = latestWeekNotesDir.listFiles()
        return latestWeekNotes.sortedBy { it.name }.last().absolutePath
    }
}
