// Stands in for the platform SDK core's device helper (outside code that can't be had).
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import android.os.Build
import android.util.DisplayMetrics

object DeviceUtils {

    fun getDeviceBrand(): String = Build.BRAND.orEmpty()

    fun getDeviceModel(): String = Build.MODEL.orEmpty()

    /**
     * The display size in pixels as [height, width]; zeros without an activity.
     */
    @Suppress("DEPRECATION")
    fun getDeviceSize(activity: Activity?): IntArray {
        val metrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getRealMetrics(metrics)
        return intArrayOf(metrics.heightPixels, metrics.widthPixels)
    }
}
