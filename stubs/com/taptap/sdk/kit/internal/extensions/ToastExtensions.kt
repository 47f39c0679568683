// Stands in for the platform SDK core's view extensions (outside code that can't be had).
package com.taptap.sdk.kit.internal.extensions

import android.widget.Toast
import androidx.fragment.app.Fragment

fun Fragment.showToast(msg: String) {
    context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
}
