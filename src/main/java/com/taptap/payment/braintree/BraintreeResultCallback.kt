package com.taptap.payment.braintree

/**
 * How the Braintree activities hand their result to the BraintreePayment waiting for it: null is success.
 */
internal interface BraintreeResultInternalCallback {
    fun onResult(result: Throwable?)
}

internal var braintreeResultCallback: BraintreeResultInternalCallback? = null
    private set

internal fun setBraintreeResultCallback(callback: BraintreeResultInternalCallback) {
    braintreeResultCallback = callback
}
