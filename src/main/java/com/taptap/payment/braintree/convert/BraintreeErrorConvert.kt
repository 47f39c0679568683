/*
 * Turns a braintree error code string into a localized message. Unknown codes fall back to a
 * generic payment failure text.
 */
package com.taptap.payment.braintree.convert

import android.content.Context
import com.taptap.payment.braintree.R
import com.taptap.payment.protocol.error.IPaymentErrorConvert

object BraintreeErrorConvert : IPaymentErrorConvert {

    override fun name(): String = "braintree"

    /**
     * With a null context no string resource can be loaded, so the raw error code is returned
     * unchanged.
     */
    override fun explain(context: Context?, error: String) = context?.run {
        getString(
            when (error) {
                // PayPal 支付账户余额不足
                "insufficient_funds" -> R.string.braintree_paypal_payment_error_balance_is_insufficient
                // PayPal 支付失败
                "payment_failed" -> R.string.braintree_paypal_payment_error_failed
                // 支付失败
                else -> com.taptap.payment.protocol.R.string.page_purchase_on_payment_failed
            }
        )
    } ?: error
}
