package com.taptap.payment.stripe.convert

import android.content.Context
import com.taptap.payment.protocol.error.IPaymentErrorConvert
import com.taptap.payment.stripe.R

object StripeErrorConvert : IPaymentErrorConvert {

    override fun name(): String = "stripe"

    /**
     * Explains a Stripe decline code or error code; with a null context the raw code comes back unchanged,
     * any unrecognised code maps to the generic payment-failed message.
     */
    override fun explain(context: Context?, error: String) = context?.run {
        getString(
            when (error) {
                "insufficient_funds" -> R.string.stripe_card_error_insufficient_funds
                "expired_card" -> R.string.stripe_card_error_expired_card
                "incorrect_cvc", "invalid_cvc" -> R.string.stripe_card_error_incorrect_cvc
                "incorrect_number", "invalid_number" -> R.string.stripe_card_error_incorrect_number
                "processing_error" -> R.string.stripe_card_error_processing_error
                "card_declined", "generic_decline", "do_not_honor", "lost_card", "stolen_card" ->
                    R.string.stripe_card_error_declined
                else -> com.taptap.payment.protocol.R.string.page_purchase_on_payment_failed
            }
        )
    } ?: error
}
