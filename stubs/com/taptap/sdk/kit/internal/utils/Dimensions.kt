// Stands in for the platform SDK core's dimension helper (outside code that can't be had).
package com.taptap.sdk.kit.internal.utils

import android.content.res.Resources

val Int.dip: Int
    get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
