package com.brimenix.utils

import android.app.Activity
import android.content.Context
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * Checking and asking for runtime permissions. Answers reach the activity's
 * onRequestPermissionsResult with the request code given here.
 */
class RuntimePermissionUtils {

    companion object {

        /**
         * PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED.
         */
        fun checkPermission(context: Context, permission: String): Int {
            return ContextCompat.checkSelfPermission(context, permission)
        }

        fun requestForPermission(activity: Activity, permission: String, requestCode: Int) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        }

        fun requestForPermission(activity: Activity, permissions: Array<out String>, requestCode: Int) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }
    }
}
