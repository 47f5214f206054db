package com.vellemex.voicemessagereco

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog

/**
 * Asks the user to rate the app in the store. Showing it records that it was shown, so it is shown
 * at most once.
 */
class RateUsDialog(private val context: Context) {

    fun show() {
        getSharedPreferences(context).edit().putBoolean(RATE_US_SHOWN_KEY, true).apply()
        AlertDialog.Builder(context)
                .setTitle(R.string.rate_us_title)
                .setMessage(R.string.rate_us_message)
                .setPositiveButton(R.string.rate_us_positive) { _, _ -> openStorePage() }
                .setNegativeButton(R.string.rate_us_negative) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    private fun openStorePage() {
        context.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=${context.packageName}")))
    }

    companion object {
        private const val RATE_US_SHOWN_KEY = "RATE_US_SHOWN_KEY"

        fun isShownBefore(context: Context): Boolean =
                getSharedPreferences(context).getBoolean(RATE_US_SHOWN_KEY, false)

        // The preferences file named after the package, as the app's other settings.
        private fun getSharedPreferences(context: Context) =
                context.getSharedPreferences(context.applicationContext.packageName, Context.MODE_PRIVATE)
    }
}
