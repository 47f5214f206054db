/*
 * Keeps the user's on or off choice for the voice note notification as a boolean in private shared
 * preferences. The feature counts as enabled only when notification access, storage permission and
 * the saved flag all hold, so losing a permission turns it off without changing the flag.
 */
package com.vellemex.voicemessagereco.voiceMessageNotification

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.vellemex.voicemessagereco.permissionRequest.NotificationPermissionRequester
import com.vellemex.voicemessagereco.permissionRequest.StoragePermissionRequester
import com.google.firebase.analytics.FirebaseAnalytics

class TranscribeNotifierToggler(private val context: Context) {
    companion object {
        private const val IS_ENABLED_KEY = "IS_ENABLED_KEY"
        private const val SHARED_PREFS_NAME = "REMAINDER_NOTIFICATION_TOGGLE"
    }

    val isEnabled: Boolean get() {
        return NotificationPermissionRequester.isGranted(context) &&
                StoragePermissionRequester.isGranted(context) &&
                getSharedPreferences().getBoolean(IS_ENABLED_KEY, false)
    }

    fun disable() {
        FirebaseAnalytics.getInstance(context).logEvent("TRANSCRIBE_NOTIFICATION_DISABLED", Bundle())
        getSharedPreferences().edit().putBoolean(IS_ENABLED_KEY, false).apply()
    }

    fun enable(activity: Activity) {
        // Without storage permission, only the request is made and the flag is left as it is, so
        // enable has to be called again after the permission is granted.
        if (!StoragePermissionRequester.isGranted(activity)) {
            StoragePermissionRequester(activity).request()
            return
        }

        // The flag is saved before asking for notification access, so granting that access later
        // is enough to turn the feature on.
        getSharedPreferences().edit().putBoolean(IS_ENABLED_KEY, true).apply()

        if (!NotificationPermissionRequester.isGranted(activity)) {
            NotificationPermissionRequester().request(activity)
            return
        }
    }

    private fun getSharedPreferences(): SharedPreferences {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    }
}
