/*
 * Sends Sense.getSenseDetails requests to SignalsServer on loopback and checks the id round trip.
 * The first call gets a new sense id, which is stored under the Base64 API key. The next call
 * sends that id back and receives the same one. A key the server doesn't know must reach onFailure
 * with the server's message.
 */
package io.zalvetia.android

import android.app.Activity
import android.content.Context
import io.zalvetia.android.utils.btoa
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// getSenseDetails end to end, through the signals server stand-in in stubs/
@RunWith(RobolectricTestRunner::class)
class SenseServerTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Reading the lazy property starts the server and sets sense.baseUrl before any Sense call
        // in the run.
        StandIn.server
        resetSense()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun getSenseDetailsKeepsTheSenseIdAndSendsItAgain() {
        // senseInfo is true, so the reply carries the details that were sent and the test can
        // inspect their senseId field.
        Sense.initSDK(activity, SenseConfig(StandIn.API_KEY, senseInfo = true, allowGeoLocation = false))

        val first = JSONObject(senseDetails().data!!)
        val senseId = first.getString("sense_id")
        val saved = activity.getSharedPreferences("SensePrefs", Context.MODE_PRIVATE).getString(btoa(StandIn.API_KEY), null)
        assertEquals(senseId, saved)
        // Nothing was stored before this call, so a null id went out and the server made a new
        // one.
        assertTrue(first.getJSONObject("details").isNull("senseId"))

        val second = JSONObject(senseDetails().data!!)
        assertEquals(senseId, second.getString("sense_id"))
        // The stored id went out in the details, and the server kept it rather than making
        // another.
        assertEquals(senseId, second.getJSONObject("details").getString("senseId"))
    }

    @Test
    fun aRefusedKeyEndsInOnFailure() {
        Sense.initSDK(activity, SenseConfig("unknown-key", senseInfo = false, allowGeoLocation = false))
        // This is the server's message, spelled differently from the SDK's own "Invalid Api Key"
        // for an empty key.
        assertEquals("Invalid API key", senseDetails().message)
    }
}
