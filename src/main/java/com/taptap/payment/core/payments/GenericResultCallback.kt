package com.taptap.payment.core.payments

interface GenericResultInternalCallback {
    fun onResult(result: Throwable?)
}

/**
 * The callback GenericActivity reports through; GenericPayment installs it once, in its init.
 */
internal var genericResultCallback: GenericResultInternalCallback? = null
    private set

internal fun setGenericResultCallback(callback: GenericResultInternalCallback) {
    genericResultCallback = callback
}
