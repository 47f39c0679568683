// Stands in for the platform SDK core's logger (outside code that can't be had).
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {

    private const val TAG = "TapSDK"

    fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) {
        Log.e(tag, msg ?: throwable?.message.orEmpty(), throwable)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }
}
