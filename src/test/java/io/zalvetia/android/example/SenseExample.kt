/*
 * Runs ExampleActivity against its own SignalsServer and passes when either callback arrives
 * within ten seconds.
 */
package io.zalvetia.android.example

import io.zalvetia.android.stubs.SignalsServer
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Runs the example against the signals server stand-in: mvn -q test -Dtest=SenseExample
@RunWith(RobolectricTestRunner::class)
class SenseExample {
    @Test
    fun run() {
        val server = SignalsServer(setOf(ExampleActivity.API_KEY)).start()
        // Set before the activity is built, because its onCreate calls the SDK.
        System.setProperty("sense.baseUrl", server.baseUrl)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // await returns false on timeout, which fails the test. Success and failure both pass.
        assertTrue(activity.answered.await(10, TimeUnit.SECONDS))
        server.stop()
    }
}
