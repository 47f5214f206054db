/*
 * The host's part, which Android plays on a device and Robolectric plays here: it creates the
 * ContentProviders the manifest declares, launches the activities that are started, runs each
 * service as Android would, lets the main looper and the app's threads run, and says what the
 * screen shows. The start (Start.kt) runs it; the tests drive the app through it too.
 */
package host

import android.app.Activity
import android.app.Dialog
import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.support.design.chip.Chip
import android.support.v7.widget.ActionMenuView
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.vellemex.voicemessagereco.voiceMessageNotification.NotificationListener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.Duration

class Host(private val out: (String) -> Unit = ::println) {
    val app = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableListOf<ServiceController<out Service>>()
    private var toastsSeen = 0
    private val notificationsSeen = mutableSetOf<Notification>()
    private var lastScreen = ""
    private val started = System.currentTimeMillis()

    /** What the system does when the app is started: its ContentProviders come first. */
    init {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        }
    }

    val activity: Activity get() = activities.last().get()

    /** Opens the activity that [intent] names or resolves to, as the launcher or another app does. */
    fun launch(intent: Intent): Activity {
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo
                .let { ComponentName(it.packageName, it.name) }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        activities.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
        activities += Robolectric.buildActivity(type, Intent(intent).setComponent(component)).setup()
        return activity
    }

    /** What another app hands on when it shares a voice message: a content URI that its own provider serves. */
    fun shareIntent(voice: File): Intent {
        val uri = Uri.parse("content://com.whatsapp.provider.media/item/${voice.name}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(voice) }
        return Intent(Intent.ACTION_SEND).setType("audio/ogg").putExtra(Intent.EXTRA_STREAM, uri)
    }

    /** What the user does in the system settings: allow the app's NotificationListener. */
    fun allowNotificationAccess() {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                ComponentName(app, NotificationListener::class.java).flattenToString())
    }

    /** What the user does on the system's permission dialog: allows what the activity last asked for, if it asked. */
    fun allowRequestedPermissions(): ShadowActivity.PermissionsRequest? {
        val request = shadowOf(activity).lastRequestedPermission ?: return null
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        return request
    }

    /** A notification another app posts, as Android hands it to a notification listener. */
    fun postNotification(listener: NotificationListenerService, packageName: String, text: String) {
        val notification = Notification.Builder(app, "messages").setContentTitle("Dana").setContentText(text).build()
        listener.onNotificationPosted(StatusBarNotification(packageName, packageName, 1, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()))
    }

    /** Back to the previous activity, as after the user returns from another app or the settings. */
    fun returnToApp() {
        activities.last().pause().stop().restart().start().resume()
    }

    /**
     * Runs the main looper, the services the app starts and its threads until the screen has not
     * changed for [quietMillis] and no service is working, or [timeoutMillis] has passed. With
     * [printChanges], prints the screen each time it changes.
     */
    fun settle(printChanges: Boolean = true, quietMillis: Long = 1500, timeoutMillis: Long = 240_000) {
        val end = System.currentTimeMillis() + timeoutMillis
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            // The device's clock runs as the wall clock does, so delayed work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            startServices()
            followStartedActivities()
            val changed = printChanges && printScreen(onlyIfChanged = true)
            if (changed || servicesWorking()) quietSince = System.currentTimeMillis()
            else if (System.currentTimeMillis() - quietSince >= quietMillis) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Each service the app started: created and handed its command, as Android does. */
    private fun startServices() {
        for (intent in generateSequence { shadowOf(app).nextStartedService }.toList().asReversed()) {
            if (intent.component?.packageName != app.packageName) continue // another app's, such as Google Play services
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            out("[host] starts service ${type.simpleName}")
            services += Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }

    /** An IntentService works on its own thread until it stops itself; then Android destroys it. */
    private fun servicesWorking(): Boolean {
        services.removeAll { controller ->
            val stopped = shadowOf(controller.get()).isStoppedBySelf
            if (stopped) controller.destroy()
            stopped || controller.get() !is IntentService
        }
        return services.isNotEmpty()
    }

    /** Activities of this app that the app starts are opened; other apps' are only reported. */
    private fun followStartedActivities() {
        // Robolectric hands the started intents on newest first.
        for (intent in generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()) {
            out("[host] intent started: $intent${intent.extras?.let { " " + it.keySet().associateWith { k -> it.get(k) } } ?: ""}")
            val target = intent.component?.takeIf { it.packageName == app.packageName }
            if (target != null) launch(intent) else onOtherAppStarted(intent)
        }
    }

    /** Set by the start for another app's screen it plays, such as the system settings. */
    var onOtherAppStarted: (Intent) -> Unit = {}

    /** The app's options menu, as the action bar holds it. */
    fun optionsMenu(): Menu? = views(activity.window.decorView).filterIsInstance<ActionMenuView>().firstOrNull()?.menu

    fun tapMenuItem(id: Int) {
        val menu = optionsMenu()!!
        out("[user] taps menu item \"${menu.findItem(id).title}\"")
        menu.performIdentifierAction(id, 0)
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Prints the screen; with [onlyIfChanged], only when it differs from the last one printed. */
    fun printScreen(onlyIfChanged: Boolean = false): Boolean {
        val screen = describeScreen()
        val events = describeEvents()
        if (onlyIfChanged && screen == lastScreen && events.isEmpty()) return false
        events.forEach(out)
        if (!onlyIfChanged || screen != lastScreen) {
            out("---- screen at %.1f s ----".format((System.currentTimeMillis() - started) / 1000.0))
            out(screen)
        }
        lastScreen = screen
        return true
    }

    private fun describeScreen(): String {
        val lines = mutableListOf("window: ${activity.javaClass.simpleName}" + if (activity.isFinishing) " (closed)" else "")
        if (!activity.isFinishing) lines += describe(activity.window.decorView)
        optionsMenu()?.let { menu ->
            lines += "menu: " + (0 until menu.size()).map { menu.getItem(it) }
                    .joinToString(" | ") { (if (it.isCheckable) (if (it.isChecked) "[x] " else "[ ] ") else "") + it.title }
        }
        latestDialog()?.let { lines += "dialog:"; lines += describe(it.window!!.decorView).map { "  $it" } }
        return lines.joinToString("\n")
    }

    private fun describeEvents(): List<String> {
        val events = mutableListOf<String>()
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            events += "[toast] ${ShadowToast.getTextOfLatestToast()}"
        }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (notification in shadowOf(manager).allNotifications) {
            if (notificationsSeen.add(notification)) {
                val extras = notification.extras
                events += "[notification] ${extras.getCharSequence(Notification.EXTRA_TITLE)}" +
                        (extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.let { " ($it)" } ?: "")
            }
        }
        return events
    }

    /** The shown views that say something, in the order they stand. */
    private fun describe(root: View): List<String> = views(root).filter { it.isShown && it.parent !is AdapterView<*> }.mapNotNull { view ->
        when (view) {
            is Chip -> if (view.isCheckable) (if (view.isChecked) "([x] ${view.text})" else "([ ] ${view.text})") else "(${view.text})"
            is CompoundButton -> (if (view.isChecked) "[x] " else "[ ] ") + view.text
            is TextView -> view.text.toString().takeIf { it.isNotBlank() }?.let { if (view.isClickable) "<$it>" else it }
            is Spinner -> view.selectedItem?.let { "[spinner] $it of ${view.count}" }
            is WebView -> "[page] ${view.url}"
            is ProgressBar -> if (view.isIndeterminate) "[in progress]" else null
            is ImageView -> view.drawable?.let { "[picture]" }
            else -> null
        }
    }

    private fun views(root: View): List<View> =
            listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Draws the window to a PNG file. */
    fun savePng(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out("[host] saved the window to $file")
    }
}
