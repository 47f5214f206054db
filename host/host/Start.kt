/*
 * The start: the app opened as its user opens it, with Robolectric as the host (Host.kt) and the
 * network stand-in (stubs/services) as the services the app calls. ./start runs it:
 *   ./start                    the launcher opens the app
 *   ./start share VOICE.opus   a voice message shared to the app
 *   ./start file VOICE.opus    the transcribe notification's file path, as its tap hands it on
 *   ./start notify VOICE.opus  auto-transcribe turned on from the menu, then a WhatsApp voice note
 *                              arrives, its notification reaches NotificationListener, and the user
 *                              taps the transcribe notification that it posts
 * Options: --country XX (the IP look-up's answer, US by default), --scriby-down (the Scriby
 * stand-in fails), --offline (the stand-in server stopped), --png FILE (the window when it settles).
 */
package host

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.support.v7.app.AlertDialog
import com.vellemex.voicemessagereco.R
import com.vellemex.voicemessagereco.voiceMessageNotification.NotificationListener
import com.vellemex.voicemessagereco.voiceRecognition.VoiceRecognizerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.NetworkStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
    private val args = System.getProperty("start.args", "").split('\n').filter { it.isNotEmpty() }
    private fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }

    @Test
    fun start() {
        val standIn = NetworkStandIn(option("--country") ?: "US").start()
        standIn.useAsProxy()
        standIn.failScriby = "--scriby-down" in args
        if ("--offline" in args) standIn.stop()
        val host = Host()
        val voice = args.getOrNull(1)?.let { File(it) }
        when (args.firstOrNull()) {
            "share" -> host.launch(host.shareIntent(voice!!))
            "file" -> host.launch(Intent(host.app, VoiceRecognizerActivity::class.java)
                    .putExtra(VoiceRecognizerActivity.FILE_PATH_EXTRA_KEY, voice!!.path))
            "notify" -> receiveVoiceNote(host, voice!!)
            else -> openFromLauncher(host)
        }
        host.printScreen()
        host.settle()
        println("---- settled ----")
        host.printScreen()
        option("--png")?.let { host.savePng(File(it)) }
        standIn.stop()
    }

    private fun openFromLauncher(host: Host) {
        host.launch(host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!)
    }

    private fun receiveVoiceNote(host: Host, voice: File) {
        openFromLauncher(host)
        host.settle(printChanges = false)
        host.printScreen()
        turnOnAutoTranscribe(host)

        println("[host] a WhatsApp voice note arrives: WhatsApp stores it and posts its notification")
        val folder = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Voice Notes/202651")
        voice.copyTo(File(folder.apply { mkdirs() }, "PTT-20261217-WA0001.opus"), overwrite = true)
        val seconds = MediaMetadataRetriever().run {
            setDataSource(voice.path)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong() / 1000
        }
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        host.postNotification(listener, "com.whatsapp", "\uD83C\uDFA4 Voice message (%d:%02d)".format(seconds / 60, seconds % 60))
        host.settle()

        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val transcribe = shadowOf(manager).allNotifications.lastOrNull() ?: return
        println("[user] taps the notification \"${transcribe.extras.getCharSequence(Notification.EXTRA_TITLE)}\"")
        transcribe.contentIntent.send()
        host.settle()
    }

    /** The user's steps: the menu's auto-transcribe item, the storage permission, notification access. */
    private fun turnOnAutoTranscribe(host: Host) {
        host.onOtherAppStarted = { intent ->
            if (intent.action == "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS") {
                println("[user] in the settings, allows the app's notification access, and goes back")
                host.allowNotificationAccess()
                host.returnToApp()
            }
        }
        host.tapMenuItem(R.id.toggleNotificationMenuAction)
        host.settle()
        host.allowRequestedPermissions()?.let { request ->
            println("[host] asks for ${request.requestedPermissions.joinToString()}; [user] allows")
            host.settle()
        }
        (host.latestDialog() as? AlertDialog)?.let { dialog ->
            println("[user] taps <${dialog.getButton(DialogInterface.BUTTON_POSITIVE).text}>")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            host.settle()
        }
    }
}
