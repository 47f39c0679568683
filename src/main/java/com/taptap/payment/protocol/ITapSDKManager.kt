package com.taptap.payment.protocol

import android.content.Context

/**
 * What the providers need from the SDK core: the application context, the device id and the app's package name.
 */
interface ITapSDKManager {

    val context: Context?

    val packageName: String?

    fun getDeviceID(): String?
}
