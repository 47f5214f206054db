/*
 * Drives MainActivity through Host against the local network server, launching it as the launcher
 * would with a given country; host.settle runs pending work before each check. The tests cover the
 * first screen: the tutorial page, a terms dialog shown only until it is accepted, and the banner
 * only for IL. They also cover the menu items that start other apps or AboutActivity. Last comes
 * the auto-transcribe path: storage permission with its rationale, then the notification-listener
 * settings, with the menu item's check mark following the state.
 */
package com.vellemex.voicemessagereco

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebView
import com.vellemex.voicemessagereco.mainScreen.MainActivity
import com.vellemex.voicemessagereco.voiceMessageNotification.TranscribeNotifierToggler
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val host = Host(out = {})

    /**
     * The country is set before launch so that any country lookup the screen makes while settling
     * gets this answer. The !! fails the test if the package has no launcher intent.
     */
    private fun open(country: String = "US"): MainActivity {
        TestWorld.online(country)
        host.launch(host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!)
        host.settle(printChanges = false)
        return host.activity as MainActivity
    }

    /**
     * Fails with a ClassCastException if the latest dialog is not the support-library AlertDialog.
     */
    private fun positiveButton() = (host.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)

    @Test
    fun opensOnTheTutorialWithTheTermsOnceAndNoBannerOutsideIsrael() {
        val activity = open()
        assertEquals("file:///android_res/raw/tutorial.html", activity.findViewById<WebView>(R.id.webView).url)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adBannerWebView).visibility)
        // Accepting the terms is remembered, so the second open shows no dialog and the count of
        // shown dialogs stays at one.
        positiveButton().performClick()
        open()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun showsTheSekindoBannerInIsrael() {
        val banner = open("IL").findViewById<WebView>(R.id.adBannerWebView)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("file:///android_res/raw/sekindo_banner.html", banner.url)
    }

    @Test
    fun menuOpensAboutContactAndTerms() {
        val activity = open()
        val started = mutableListOf<Intent>()
        // Only intents for other apps land here. The about item opens AboutActivity in this app,
        // which becomes host.activity, so the list holds just the contact and terms intents, in
        // tap order.
        host.onOtherAppStarted = { started += it }
        host.tapMenuItem(R.id.contact_menu_action)
        host.tapMenuItem(R.id.terms_of_use_menu_action)
        host.tapMenuItem(R.id.about_menu_action)
        host.settle(printChanges = false)
        assertTrue(host.activity is AboutActivity)
        assertEquals(listOf("mailto:contact@app.example", activity.getString(R.string.terms_of_use_link)),
                started.map { it.dataString })
    }

    @Test
    fun autoTranscribeAsksForStorageWithRationaleThenNotificationAccessAndTheMarkFollows() {
        val activity = open()
        positiveButton().performClick()
        // With the rationale flag set, the first tap shows the explanation dialog instead of
        // requesting the permission at once.
        shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true)
        // Taken before the taps so that the same MenuItem is checked at the end.
        val item = host.optionsMenu()!!.findItem(R.id.toggleNotificationMenuAction)
        host.tapMenuItem(R.id.toggleNotificationMenuAction)
        host.settle(printChanges = false)
        assertEquals(activity.getString(R.string.storage_permission_rational_content),
                ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString())
        positiveButton().performClick()
        host.settle(printChanges = false)
        val request = host.allowRequestedPermissions()!!
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        host.settle(printChanges = false)
        // Storage alone does not turn auto-transcribe on: notification access is still missing,
        // and the next dialog asks for it.
        assertFalse(item.isChecked)
        var settings: String? = null
        host.onOtherAppStarted = { settings = it.action }
        positiveButton().performClick()
        host.settle(printChanges = false)
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings)

        host.allowNotificationAccess()
        // The mark is expected to be right as soon as the app is back from the settings screen,
        // with no further tap.
        host.returnToApp()
        assertTrue(item.isChecked)
        // Tapping while auto-transcribe is on turns it off at once, with no dialog or permission
        // step.
        host.tapMenuItem(R.id.toggleNotificationMenuAction)
        assertFalse(item.isChecked)
    }

    @Test
    fun storageAllowedWhileTheScreenIsMadeAgainStillTurnsAutoTranscribeOn() {
        TestWorld.online()
        // Made again (turned, say) while the permission dialog was open: no menu yet when the answer comes.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        host.allowNotificationAccess()
        // Request code 1 is the code this test expects MainActivity to use for the storage
        // request. Both permissions are already granted, so this result alone should enable
        // auto-transcribe.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(TranscribeNotifierToggler(activity).isEnabled)
    }
}
