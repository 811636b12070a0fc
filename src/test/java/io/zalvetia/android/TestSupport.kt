/*
 * Test helpers that turn the SDK's callbacks into a blocking result and clear its static state.
 * senseDetails calls getSenseDetails and waits on an OutcomeListener's future. resetSense wipes
 * the instance and the last fix, and StandIn starts one SignalsServer for the whole run.
 */
package io.zalvetia.android

import io.zalvetia.android.stubs.SignalsServer
import io.zalvetia.android.utils.Location
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

// What a listener was handed: the data on success, the message on failure
class Outcome(val data: String? = null, val message: String? = null)

class OutcomeListener : Sense.SenseListener {
    /**
     * Completes once. A later callback is ignored, because complete does nothing on a future that
     * is already done.
     */
    val outcome = CompletableFuture<Outcome>()

    override fun onSuccess(data: String) {
        outcome.complete(Outcome(data = data))
    }

    override fun onFailure(message: String) {
        outcome.complete(Outcome(message = message))
    }
}

fun senseDetails(): Outcome {
    val listener = OutcomeListener()
    Sense.getSenseDetails(listener)
    // Blocks the test thread for up to ten seconds. If neither callback runs, get throws
    // TimeoutException and the test fails.
    return listener.outcome.get(10, TimeUnit.SECONDS)
}

/**
 * Made accessible once, so tests can read and clear the private field.
 */
val senseInstanceField = Sense::class.java.getDeclaredField("instance").apply { isAccessible = true }

// Sense keeps its instance in a static field, and Robolectric reuses its sandbox
// across tests: each test starts from an SDK that is not initialized and has no fix
fun resetSense() {
    // The receiver is null because the field is static.
    senseInstanceField.set(null, null)
    Location.lastLocation = null
}

// One stand-in for the whole run: RetrofitClient reads sense.baseUrl once
object StandIn {
    const val API_KEY = "test-api-key"

    val server: SignalsServer by lazy {
        // The property is set right after the server starts and before any test touches Sense.
        SignalsServer(setOf(API_KEY)).start().also { System.setProperty("sense.baseUrl", it.baseUrl) }
    }
}
