/*
 * Lists the installed packages and passes to onResult the names that are in the fixed set of root
 * and hooking tools. If listing throws, listener.onFailure gets the message instead and onResult
 * never runs, so exactly one callback fires.
 */
package io.zalvetia.android

import android.app.Activity

// Root and hooking tools whose presence marks the device as compromised
private val KNOWN_COMPROMISING_PACKAGES = setOf(
    "com.topjohnwu.magisk",
    "eu.chainfire.supersu",
    "com.noshufou.android.su",
    "com.koushikdutta.superuser",
    "de.robv.android.xposed.installer",
    "org.lsposed.manager",
    "com.saurik.substrate"
)

fun fetchAndCheckPackages(
    activity: Activity,
    listener: Sense.SenseListener,
    apiKey: String,
    onResult: (List<String>) -> Unit
) {
    val compromisedPackages = try {
        // Flags 0 ask for no extra package data, since only packageName is read. The filter keeps
        // list order, so magisk and com.example.notes give just magisk.
        activity.packageManager.getInstalledPackages(0)
            .map { it.packageName }
            .filter { it in KNOWN_COMPROMISING_PACKAGES }
    } catch (e: Exception) {
        listener.onFailure("Error occurred while checking the installed packages: ${e.message}")
        return
    }
    onResult(compromisedPackages)
}
