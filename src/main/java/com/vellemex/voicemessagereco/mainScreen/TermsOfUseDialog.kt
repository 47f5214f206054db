/*
 * Shows a terms-of-use dialog once for each terms version. The last version shown is kept in a
 * private preferences file named after the package. The version is saved before the dialog
 * appears, so it counts as seen even if it is never dismissed. Raising TERMS_OF_USE_VERSION makes
 * it appear once more.
 */
package com.vellemex.voicemessagereco.mainScreen

import android.content.Context
import android.content.SharedPreferences
import android.support.v7.app.AlertDialog
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView
import com.vellemex.voicemessagereco.R

class TermsOfUseDialog(private val context: Context) {
    fun show() {
        if (isShownBefore()) {
            return
        }

        markShown()
        showDialog()
    }

    private fun isShownBefore(): Boolean {
        // With no value stored the default is 0, and 0 >= 1 is false, so the dialog shows on first
        // launch.
        return getSharedPreferences().getInt(LAST_VERSION_SHOWN, 0) >= TERMS_OF_USE_VERSION
    }

    private fun markShown() {
        getSharedPreferences().edit().putInt(LAST_VERSION_SHOWN, TERMS_OF_USE_VERSION).apply()
    }

    private fun getSharedPreferences(): SharedPreferences {
        return context.getSharedPreferences(context.applicationContext.packageName, Context.MODE_PRIVATE)
    }

    private fun showDialog() {
        val view = TextView(context)
        // These values are raw pixels, not dp.
        view.setPadding(32, 32, 32, 32)
        view.textSize = 18f
        val messageText = SpannableString(context.getString(R.string.by_using_this_app))
        // Linkify turns web URLs in the text into link spans, and LinkMovementMethod is needed for
        // taps to open them.
        Linkify.addLinks(messageText, Linkify.WEB_URLS)
        view.text = messageText
        view.movementMethod = LinkMovementMethod.getInstance()
        AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.terms_and_conditions))
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { dialog, which -> }
                .show()
    }

    companion object {
        private const val LAST_VERSION_SHOWN = "LAST_VERSION_SHOWN"
        private const val TERMS_OF_USE_VERSION = 1
    }
}
