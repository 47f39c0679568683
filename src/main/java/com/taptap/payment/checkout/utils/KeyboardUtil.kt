/*
 * Checks whether the soft keyboard is showing, and hides it.
 */
package com.taptap.payment.checkout.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object KeyboardUtil {

    fun isSoftShowing(activity: Activity): Boolean {
        // False when the decor view has no root insets yet, such as before it is attached.
        return ViewCompat.getRootWindowInsets(activity.window.decorView)
            ?.isVisible(WindowInsetsCompat.Type.ime()) == true
    }

    /**
     * Does nothing if the input method service isn't available.
     */
    fun hideSoftInput(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
