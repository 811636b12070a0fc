/*
 * Small helpers: the Base64 text of a string, and a check for a connected active network.
 */
package io.zalvetia.android.utils

import android.content.Context
import android.net.ConnectivityManager
import android.util.Base64

fun btoa(value: String): String {
    // Encodes the UTF-8 bytes with NO_WRAP, so no line break is added; "abc" gives "YWJj".
    return Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
}

@Suppress("DEPRECATION")
fun Context.isNetworkConnected(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null active network gives false, which SenseTest uses to reach Network Error.
    return connectivityManager.activeNetworkInfo?.isConnected == true
}
