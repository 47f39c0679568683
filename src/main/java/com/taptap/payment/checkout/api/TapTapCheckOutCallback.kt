/*
 * Receives the outcome of one checkout: succeeded with a transaction, cancelled, or failed with a
 * code.
 */
package com.taptap.payment.checkout.api

import com.taptap.payment.checkout.impl.CheckoutResult

interface TapTapCheckOutCallback {
    fun onCheckoutResult(result: CheckoutResult)
}
