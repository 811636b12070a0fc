/*
 * Keeps the newest last-known location fix in a process-wide field that getDetails reads.
 * getCurrentLocation must run while a location permission is held, because the lint check for that
 * is suppressed.
 */
package io.zalvetia.android.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.LocationManager

class Location(private val activity: Activity) {

    // Keeps the newest last-known fix of the enabled GPS and network providers
    @SuppressLint("MissingPermission")
    fun getCurrentLocation() {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val newest = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
        // A run that finds no fix leaves the earlier value in place. For example, a GPS fix at
        // time 1000 and a network fix at 2000 keep the network one.
        newest?.let { lastLocation = it }
    }

    companion object {
        /**
         * Volatile, so a fix written on one thread is seen by getDetails on another.
         */
        @Volatile
        var lastLocation: android.location.Location? = null
    }
}
