package com.taptap.payment.core.exception

import android.content.Context
import com.taptap.payment.protocol.R
import com.taptap.payment.protocol.error.IPaymentErrorConvert

object GenericErrorConvert : IPaymentErrorConvert {

    override fun name(): String = "generic"

    /**
     * The generic provider's error codes have no texts of their own: with a context every code
     * gives the payment-failed message, without one the raw code comes back.
     */
    override fun explain(context: Context?, error: String) =
        context?.getString(R.string.page_purchase_on_payment_failed) ?: error
}
