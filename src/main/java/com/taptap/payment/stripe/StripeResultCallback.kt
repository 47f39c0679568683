package com.taptap.payment.stripe

/**
 * How StripeActivity hands its result to the StripePayment waiting for it: null is success.
 */
internal interface StripeResultInternalCallback {
    fun onResult(result: Throwable?)
}

internal var stripeResultCallback: StripeResultInternalCallback? = null
    private set

internal fun setStripeResultCallback(callback: StripeResultInternalCallback) {
    stripeResultCallback = callback
}
