package com.taptap.payment.checkout.impl

import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * The outcome of one checkout, handed to the callback given to TapTapCheckOut.open.
 */
sealed class CheckoutResult {
    class Succeed(val tapTapTransaction: TapTapTransaction) : CheckoutResult()
    class Cancel : CheckoutResult()
    class Failed(val code: TapPaymentResponseCode, val message: String) : CheckoutResult()
}
