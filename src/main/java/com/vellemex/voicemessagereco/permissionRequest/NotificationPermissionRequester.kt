/*
 * Sends the user to the system notification-listener settings unless NotificationListener is
 * already enabled. request returns quietly when access is granted. Otherwise it shows a rationale
 * dialog whose OK opens the settings screen and whose Cancel just closes it. The grant check is
 * static, so it can be called without an instance.
 */
package com.vellemex.voicemessagereco.permissionRequest

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.support.v7.app.AlertDialog
import com.vellemex.voicemessagereco.R
import com.vellemex.voicemessagereco.voiceMessageNotification.NotificationListener

class NotificationPermissionRequester {

    fun request(context: Context) {
        if (isGranted(context)) {
            return
        }

        showRequestPermissionDialog(context)
    }

    private fun showRequestPermissionDialog(context: Context) {
        AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.notification_permission_rational_title))
                .setMessage(context.getString(R.string.notification_permission_rational_content))
                .setPositiveButton(android.R.string.ok) { dialog, which -> goToNotificationListenerSettings(context) }
                .setNegativeButton(android.R.string.cancel) { dialog, which -> }
                .create()
                .show()
    }

    private fun goToNotificationListenerSettings(context: Context) {
        context.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
    }

    companion object {
        fun isGranted(context: Context): Boolean {
            val cn = ComponentName(context, NotificationListener::class.java)
            // This secure setting is a string of flattened component names for the enabled
            // listeners, and it can be null when none is set.
            val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            // This is a substring match of this app's flattened listener name; a null setting
            // counts as not granted.
            return flat != null && flat.contains(cn.flattenToString())
        }
    }
}
