package com.taptap.payment.protocol.utils

import android.app.Activity
import com.taptap.sdk.kit.internal.utils.DeviceUtils

/**
 * The providers' device helper; the SDK core's [DeviceUtils] holds the code.
 */
object TapDeviceUtils {

    fun getDeviceBrand(): String = DeviceUtils.getDeviceBrand()

    fun getDeviceModel(): String = DeviceUtils.getDeviceModel()

    /**
     * The screen size as [height, width].
     */
    fun getDeviceSize(activity: Activity): IntArray = DeviceUtils.getDeviceSize(activity)
}
