package com.taptap.payment.protocol.utils

import com.taptap.sdk.kit.internal.TapLogger

/**
 * Logs the error.
 */
fun Throwable.report() {
    TapLogger.loge("TapPayment", message, this)
}

/**
 * Runs [block], reporting instead of throwing what it throws.
 */
inline fun safeRun(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        e.report()
    }
}
