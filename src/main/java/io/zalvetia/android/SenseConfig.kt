/*
 * Options for Sense.initSDK. SenseTest expects a blank apiKey to log a warning, and
 * allowGeoLocation to decide whether location is fetched or asked for.
 */
package io.zalvetia.android

data class SenseConfig(
    val apiKey: String?,
    val senseInfo: Boolean,
    val allowGeoLocation: Boolean
)
