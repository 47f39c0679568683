package com.taptap.payment.checkout.page

import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.impl.CheckoutResult

/**
 * Hands the first result of a checkout to the callback given to open; later ones are dropped.
 * Every result is final, so from then on a tap outside closes the page without a cancel.
 */
internal fun onCheckoutResult(activity: PaymentActivity, result: CheckoutResult) {
    activity.paymentComplete = true
    val callback = TapTapCheckOut.checkOutCallback ?: return
    TapTapCheckOut.checkOutCallback = null
    callback.onCheckoutResult(result)
}
