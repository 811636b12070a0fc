/*
 * Robolectric tests of the SDK entry points and helpers. They cover the key warning, fetching the
 * location and asking for permission, replacing the activity on a second initSDK, early failures
 * of getSenseDetails, root-tool detection and the cookie jar. Each test starts from resetSense and
 * a fresh activity, so no initialization or fix carries over.
 */
package io.zalvetia.android

import android.Manifest
import android.app.Activity
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.net.ConnectivityManager
import io.zalvetia.android.core.CookieInterceptor
import io.zalvetia.android.core.getDetails
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SenseTest {
    private val key = "test-api-key"
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        resetSense()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun initSdkWarnsOfAnEmptyKey() {
        // A key of spaces alone must log the empty-key warning, so a blank key counts as empty.
        Sense.initSDK(activity, SenseConfig("  ", senseInfo = false, allowGeoLocation = false))
        assertTrue(ShadowLog.getLogsForTag("Sense").any { it.msg == "API Key should not be empty" })
    }

    @Test
    fun initSdkFetchesTheNewestFixWhenLocationIsGranted() {
        // Coarse alone is enough, because the permission check accepts either location permission.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = shadowOf(activity.getSystemService(LocationManager::class.java))
        // Latitude is time/100, so the GPS fix has 10.0 and the network fix 20.0. Getting 20.0
        // back shows the newer fix was kept.
        for ((provider, time) in listOf(LocationManager.GPS_PROVIDER to 1000L, LocationManager.NETWORK_PROVIDER to 2000L)) {
            locationManager.setProviderEnabled(provider, true)
            locationManager.setLastKnownLocation(provider, android.location.Location(provider).apply {
                latitude = time / 100.0
                longitude = 13.4
                this.time = time
            })
        }
        Sense.initSDK(activity, SenseConfig(key, senseInfo = false, allowGeoLocation = true))

        val details = getDetails(activity, emptyList(), key)
        assertEquals(20.0, details["latitude"])
        assertEquals(13.4, details["longitude"])
        // A permission is already held, so no request may be made.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun initSdkFromARecreatedActivityReplacesTheOldOne() {
        val config = SenseConfig(key, senseInfo = false, allowGeoLocation = false)
        Sense.initSDK(activity, config)
        val recreated = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A second activity with the same config must replace the first in the SDK instance.
        Sense.initSDK(recreated, config)

        // instance is private, so it is read through reflection.
        assertSame(recreated, (senseInstanceField.get(null) as Sense).activity)
    }

    @Test
    fun initSdkAsksForLocationWhenNotGranted() {
        // With no permission granted and the fix cleared, initSDK must ask for both permissions,
        // and no location may reach the details.
        Sense.initSDK(activity, SenseConfig(key, senseInfo = false, allowGeoLocation = true))

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Sense.LOCATION_PERMISSION_REQUEST_CODE, request.requestCode)
        val asked = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(asked, request.requestedPermissions.toList())
        assertFalse(getDetails(activity, emptyList(), key).containsKey("latitude"))
    }

    @Test
    fun getSenseDetailsFailsBeforeInitWithoutKeyAndOffline() {
        // resetSense cleared the instance, so this runs as if initSDK was never called.
        assertEquals("SDK is not initialized. Call initSDK() first.", senseDetails().message)

        Sense.initSDK(activity, SenseConfig("", senseInfo = false, allowGeoLocation = false))
        assertEquals("Invalid Api Key", senseDetails().message)

        Sense.initSDK(activity, SenseConfig(key, senseInfo = false, allowGeoLocation = false))
        // Dropping the active network makes isNetworkConnected return false.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("Network Error", senseDetails().message)
    }

    @Test
    fun fetchAndCheckPackagesReportsInstalledRootTools() {
        // One listed root tool and one ordinary app are installed, and only the listed name may
        // come back.
        for (name in listOf("com.topjohnwu.magisk", "com.example.notes")) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        var found: List<String>? = null
        // The listener matters only on an exception. The result arrives synchronously through the
        // lambda.
        fetchAndCheckPackages(activity, OutcomeListener(), key) { found = it }
        assertEquals(listOf("com.topjohnwu.magisk"), found)
    }

    @Test
    fun cookieInterceptorSendsCookiesBackToTheirHostAlone() {
        val jar = CookieInterceptor()
        val url = "https://signals.example/api/v1/sdk".toHttpUrl()
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "session=1")!!, Cookie.parse(url, "theme=dark")!!))
        // This replaces session=1 by name and keeps theme=dark.
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "session=2")!!))

        // Another path on the same host still gets the cookies, since the store is keyed by host
        // alone. toString is cut at the first semicolon to leave name=value.
        val sent = jar.loadForRequest("https://signals.example/other".toHttpUrl()).map { it.toString().substringBefore(";") }
        assertEquals(setOf("session=2", "theme=dark"), sent.toSet())
        // A different host has no entry, so nothing is sent.
        assertTrue(jar.loadForRequest("https://elsewhere.example/".toHttpUrl()).isEmpty())
    }
}
