/*
 * Builds an ordered map of device, OS, locale, screen, root-tool and location facts, reading the
 * last fix and the stored sense id at call time. The latitude and longitude keys appear only when
 * Location.lastLocation holds a fix. senseId stays null until an id has been saved for this API
 * key.
 */
package io.zalvetia.android.core

import android.app.Activity
import android.content.Context
import android.os.Build
import io.zalvetia.android.utils.Location
import io.zalvetia.android.utils.btoa
import java.util.Locale
import java.util.TimeZone

// The device details that are sent to the signals server as "str"
fun getDetails(activity: Activity, compromisedPackages: List<String>, apiKey: String): Map<String, Any?> {
    val metrics = activity.resources.displayMetrics
    // SenseServerTest reads this same preferences file to find the saved id.
    val sharedPref = activity.getSharedPreferences("SensePrefs", Context.MODE_PRIVATE)
    return buildMap {
        put("manufacturer", Build.MANUFACTURER)
        put("model", Build.MODEL)
        put("osVersion", Build.VERSION.RELEASE)
        put("sdkLevel", Build.VERSION.SDK_INT)
        put("packageName", activity.packageName)
        put("locale", Locale.getDefault().toLanguageTag())
        put("timeZone", TimeZone.getDefault().id)
        put("screenWidth", metrics.widthPixels)
        put("screenHeight", metrics.heightPixels)
        put("compromisedPackages", compromisedPackages)
        Location.lastLocation?.let {
            put("latitude", it.latitude)
            put("longitude", it.longitude)
        }
        // The key is the Base64 of apiKey, so each API key keeps its own id. getString gives null
        // before anything is stored, as on the first request in SenseServerTest.
        put("senseId", sharedPref.getString(btoa(apiKey), null)) // Saved by Sense.saveTutSenseIdentifier
    }
}
