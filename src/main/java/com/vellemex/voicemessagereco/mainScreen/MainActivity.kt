/*
 * Main screen: it shows a bundled HTML tutorial in a WebView, shows the terms dialog once, logs an
 * app-open event, starts crash reporting and loads a banner ad in the background. The options menu
 * holds a checkable item that mirrors TranscribeNotifierToggler's enabled state. That item is
 * re-synced whenever the menu is built and on every resume, so changes made elsewhere show up. A
 * toggle press and a granted permission both go through onToggleNotificationMenuActionPressed,
 * which always reads the final state back from the toggler.
 */
package com.vellemex.voicemessagereco.mainScreen

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import com.vellemex.voicemessagereco.AboutActivity
import com.vellemex.voicemessagereco.R
import com.vellemex.voicemessagereco.ads.AdFactory
import com.vellemex.voicemessagereco.voiceMessageNotification.TranscribeNotifierToggler
import com.crashlytics.android.Crashlytics
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import io.fabric.sdk.android.Fabric

class MainActivity : AppCompatActivity() {
    /**
     * Null until onCreateOptionsMenu runs, so every use goes through a safe call and does nothing
     * before the menu exists.
     */
    private var toggleRemainderNotificationMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        addTutorial()
        TermsOfUseDialog(this).show()
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.APP_OPEN, Bundle())
        val logger = AppEventsLogger.newLogger(this)
        logger.logEvent("Main Screen Open")
        Fabric.with(this, Crashlytics())

        // The banner ad is created off the UI thread and shown on it
        Thread {
            val ad = AdFactory().createBannerAd(this@MainActivity)
            runOnUiThread { ad?.showAd() }
        }.start()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun addTutorial() {
        // JavaScript is turned on only so the local tutorial page can run its own scripts.
        findViewById<WebView>(R.id.webView)
                .settings
                .javaScriptEnabled = true
        // textZoom is a percentage, so 100 keeps the tutorial at its designed size even when the
        // system font size is larger.
        findViewById<WebView>(R.id.webView)
                .settings
                .textZoom = 100
        // The android_res path loads res/raw/tutorial.html from the app's own resources.
        findViewById<WebView>(R.id.webView)
                .loadUrl("file:///android_res/raw/tutorial.html")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.maint_activity_menu, menu)
        toggleRemainderNotificationMenuItem = menu.findItem(R.id.toggleNotificationMenuAction)
        initToggleTranscribeNotifierMenuItem()
        return true
    }

    override fun onResume() {
        super.onResume()
        initToggleTranscribeNotifierMenuItem()
    }

    private fun initToggleTranscribeNotifierMenuItem() {
        // onResume can run before onCreateOptionsMenu, and then the null item makes this a no-op.
        toggleRemainderNotificationMenuItem?.isChecked = TranscribeNotifierToggler(this).isEnabled
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item gives a null id, which falls through to the superclass.
        return when (item?.itemId) {
            R.id.about_menu_action -> {
                startActivity(Intent(this, AboutActivity::class.java))
                true
            }
            R.id.contact_menu_action -> {
                startActivity(Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("mailto:contact@app.example")))
                FirebaseAnalytics
                        .getInstance(this)
                        .logEvent("CONTACT_US_CLICKED", Bundle())

                true
            }
            R.id.terms_of_use_menu_action -> {
                startActivity(Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(getString(R.string.terms_of_use_link))))
                FirebaseAnalytics
                        .getInstance(this)
                        .logEvent("TERMS_OF_USE_FROM_MENU_CLICKED", Bundle())
                true
            }
            R.id.toggleNotificationMenuAction -> {
                FirebaseAnalytics.getInstance(this).logEvent("TOGGLE_AUTO_TRANSLATE_MAIN", Bundle())
                // The item cannot be null here, because its id matched a menu resource.
                onToggleNotificationMenuActionPressed(item!!)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onToggleNotificationMenuActionPressed(item: MenuItem) {
        // The current check mark decides the direction: checked means disable and unchecked means
        // enable.
        if (item.isChecked) {
            TranscribeNotifierToggler(this).disable()
        } else {
            TranscribeNotifierToggler(this).enable(this)
        }

        // The mark is set from what the toggler reports, not from the requested direction, so an
        // enable that does not take effect leaves the item unchecked.
        item.isChecked = TranscribeNotifierToggler(this).isEnabled
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults array means the request was interrupted. Only the first result is
        // read, because the request here asks for one permission.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            FirebaseAnalytics
                    .getInstance(this)
                    .logEvent("STORAGE_PERMISSION_GRANTED", Bundle())
            // Before the menu is inflated (the activity was recreated meanwhile) there is no item;
            // enabling is what the press does then, and the menu reads the result when inflated.
            toggleRemainderNotificationMenuItem?.let { onToggleNotificationMenuActionPressed(it) }
                    ?: TranscribeNotifierToggler(this).enable(this)
        }
    }
}
