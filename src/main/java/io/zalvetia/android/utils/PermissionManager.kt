/*
 * Reports whether a location permission is held, and when neither is held it starts the system
 * request for both with Sense's request code.
 */
package io.zalvetia.android.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import io.zalvetia.android.Sense

class PermissionManager {
    // True when a location permission is granted, else asks the activity for both
    fun checkLocationPermission(activity: Activity): Boolean {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (permissions.any { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            return true
        }
        // The request is asynchronous, so false means not granted yet. The answer comes later
        // through the activity's permission result callback with this code.
        activity.requestPermissions(permissions, Sense.LOCATION_PERMISSION_REQUEST_CODE)
        return false
    }
}
