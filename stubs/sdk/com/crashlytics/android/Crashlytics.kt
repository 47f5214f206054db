/*
 * Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: a Fabric kit whose
 * logException writes the exception to android.util.Log instead of a crash-report server.
 */
package com.crashlytics.android

import android.content.Context
import android.util.Log
import io.fabric.sdk.android.Kit

class Crashlytics : Kit() {
    override fun start(context: Context) {
        Log.i(TAG, "started for ${context.packageName}")
    }

    companion object {
        private const val TAG = "Crashlytics"

        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.e(TAG, "logged exception", throwable)
        }
    }
}
