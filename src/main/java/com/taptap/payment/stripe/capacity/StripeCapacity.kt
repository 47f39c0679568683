package com.taptap.payment.stripe.capacity

import com.taptap.payment.protocol.INewCreditCardWidget
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.stripe.StripePayment

/**
 * The checkout's way to the Stripe card entry: a new widget for each card page, and the new-card method.
 */
class StripeCapacity : IStripeCapacity {

    override fun getNewCreditCardWidget(): INewCreditCardWidget = StripeCreditCardWidget()

    override fun isStripePaymentMethod(method: String?): Boolean = method == StripePayment.NEW_CARD_METHOD
}
