/*
 * Obtains READ_EXTERNAL_STORAGE for an activity. If the permission is already held, it only runs
 * the callback, which does nothing by default. Otherwise it asks the system, first showing a
 * rationale dialog when the platform recommends one. The system's answer arrives in the activity's
 * onRequestPermissionsResult with request code PERMISSION_REQUEST_EXTERNAL_STORAGE (0). The
 * callback is never run on that path, so the activity must handle the grant itself.
 */
package com.vellemex.voicemessagereco.permissionRequest

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import com.vellemex.voicemessagereco.R

class StoragePermissionRequester(private val activity: Activity, private val onStoragePermissionAlreadyGranted: () -> Any = {}) {

    fun request() {
        if (isGranted(activity)) {
            onStoragePermissionAlreadyGranted()
        } else {
            onPermissionNotGranted()
        }
    }

    private fun onPermissionNotGranted() {
        // This is true after an earlier denial without "don't ask again". It is false on the first
        // request and after a permanent denial, and both of those cases request directly.
        val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (shouldShowRequestPermissionRationale) {
            showRequestPermissionRationale()

        } else {
            requestPermission()
        }
    }

    private fun showRequestPermissionRationale() {
        // The dialog has only OK, but back or an outside tap can still close it, and then no
        // request is made.
        AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.storage_permission_rational_title))
                .setMessage(activity.getString(R.string.storage_permission_rational_content))
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    requestPermission()
                }
                .show()
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                PERMISSION_REQUEST_EXTERNAL_STORAGE)
    }

    companion object {
        const val PERMISSION_REQUEST_EXTERNAL_STORAGE = 0

        fun isGranted(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }
}
