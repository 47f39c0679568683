/*
 * Converts dp with the system display density rather than a given context's. The Int form
 * truncates: for example, 16dp at density 2.75 gives 44.
 */
package com.taptap.payment.checkout.utils

import android.content.Context
import android.content.res.Resources

object DensityUtils {

    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat()).toInt()

    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
