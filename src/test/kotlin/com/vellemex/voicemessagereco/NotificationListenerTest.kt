/*
 * Feeds notifications to a NotificationListener service built by Robolectric and checks what it
 * posts. A voice-message notification from com.whatsapp, while auto-transcribe is enabled, should
 * give one notification whose content intent opens VoiceRecognizerActivity on a voice-note file;
 * anything else should give nothing. The voice notes are plain files under the com.whatsapp
 * voice-notes folder on external storage. The toggler's isEnabled is checked against each of its
 * three conditions.
 */
package com.vellemex.voicemessagereco

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import android.provider.Settings
import com.vellemex.voicemessagereco.voiceMessageNotification.NotificationListener
import com.vellemex.voicemessagereco.voiceMessageNotification.TranscribeNotifierToggler
import com.vellemex.voicemessagereco.voiceRecognition.VoiceRecognizerActivity
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {
    private val host = Host(out = {})
    private val app = host.app
    private val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
    private val notes = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Voice Notes")
    /**
     * A getter, so each read lists the notifications posted up to then.
     */
    private val posted get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        host.allowNotificationAccess()
    }

    private fun enable() {
        grantAll()
        // Permissions come first, then the flag. enable takes an Activity, and a bare one built by
        // Robolectric is enough.
        TranscribeNotifierToggler(app).enable(Robolectric.buildActivity(android.app.Activity::class.java).get())
    }

    /**
     * Each file holds a few bytes of text, not audio: only its path matters. The absolute path is
     * returned to compare with the intent extra.
     */
    private fun arrive(week: String, file: String) =
            File(notes, week).apply { mkdirs() }.resolve(file).apply { writeText("voice") }.absolutePath

    private fun post(text: String, packageName: String = "com.whatsapp") = host.postNotification(listener, packageName, text)

    @Test
    fun aNewVoiceNoteGetsOneTranscribeNotificationThatOpensTheNewestFile() {
        enable()
        arrive("202650", "PTT-20261210-WA0009.opus")
        val newest = arrive("202651", "PTT-20261217-WA0002.opus")
        // The expected file is neither the first nor the last one written; it has the highest
        // folder and file name.
        arrive("202651", "PTT-20261217-WA0001.opus")
        post("\uD83C\uDFA4 Voice message (0:07)")
        // Posting the same notification again must not add a second transcribe notification.
        post("\uD83C\uDFA4 Voice message (0:07)")
        val notification = posted.single()
        notification.contentIntent.send()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(VoiceRecognizerActivity::class.java.name, intent.component!!.className)
        assertEquals(newest, intent.getStringExtra(VoiceRecognizerActivity.FILE_PATH_EXTRA_KEY))
    }

    @Test
    fun eachTranscribeNotificationOpensItsOwnVoiceNote() {
        enable()
        val first = arrive("202651", "PTT-20261217-WA0001.opus")
        post("\uD83C\uDFA4 Voice message (0:07)")
        Thread.sleep(5) // a notification's id is the millisecond it is shown in
        val second = arrive("202651", "PTT-20261217-WA0002.opus")
        post("\uD83C\uDFA4 Voice message (0:12)")
        // Each content intent is fired and the path it starts with is read back. A set is compared
        // because the order of the posted notifications is not checked.
        val opened = posted.map {
            it.contentIntent.send()
            shadowOf(app).nextStartedActivity.getStringExtra(VoiceRecognizerActivity.FILE_PATH_EXTRA_KEY)
        }
        assertEquals(setOf(first, second), opened.toSet())
    }

    @Test
    fun otherNotificationsAndAnOffToggleAreIgnored() {
        arrive("202651", "PTT-20261217-WA0001.opus")
        grantAll()
        // Posted before enable, so the flag is off even though both permissions are granted.
        post("\uD83C\uDFA4 Voice message (0:07)")
        enable()
        post("Hello there")
        post("\uD83C\uDFA4 Voice message (0:07)", packageName = "com.example.chat")
        post("\uD83C\uDFA4 Voice message (0:60)")
        assertEquals(0, posted.size)
    }

    @Test
    fun autoTranscribeIsOnOnlyWithBothPermissionsAndTheFlag() {
        val toggler = TranscribeNotifierToggler(app)
        enable()
        assertTrue(toggler.isEnabled)
        // Clearing this secure setting withdraws notification access while storage and the flag
        // stay.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", null)
        assertFalse(toggler.isEnabled)
        grantAll()
        // Storage is taken away after a fresh grant, leaving notification access and the flag in
        // place.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertFalse(toggler.isEnabled)
        grantAll()
        toggler.disable()
        assertFalse(toggler.isEnabled)
    }
}
