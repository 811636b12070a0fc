/*
 * A sample Activity that initializes Sense in onCreate with location allowed, then at once asks
 * for the sense details. Whichever callback fires prints its result and releases a latch, which
 * SenseExample waits on.
 */
package io.zalvetia.android.example

import android.app.Activity
import android.os.Bundle
import io.zalvetia.android.Sense
import io.zalvetia.android.SenseConfig
import java.util.concurrent.CountDownLatch

// The SDK's example: an app's Activity that asks Sense for the device's sense details
class ExampleActivity : Activity() {
    /**
     * Either callback counts it down, so success and failure both end the wait.
     */
    val answered = CountDownLatch(1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Location is allowed, so without a granted permission this also asks for one.
        Sense.initSDK(this, SenseConfig(apiKey = API_KEY, senseInfo = true, allowGeoLocation = true))
        // This is called right after initSDK, and the listener runs later, which is why the latch
        // is needed.
        Sense.getSenseDetails(object : Sense.SenseListener {
            override fun onSuccess(data: String) {
                println("Sense: $data")
                answered.countDown()
            }

            override fun onFailure(message: String) {
                println("Sense failed: $message")
                answered.countDown()
            }
        })
    }

    companion object {
        const val API_KEY = "example-api-key"
    }
}
