/*
 * Writes verbose log lines under the fixed tag Sense, which SenseTest reads back through
 * ShadowLog.
 */
package io.zalvetia.android.core

import android.util.Log

object SenseLog {
    private const val TAG = "Sense"

    fun v(message: String) {
        Log.v(TAG, message)
    }
}
