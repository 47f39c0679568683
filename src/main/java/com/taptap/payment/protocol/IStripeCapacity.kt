package com.taptap.payment.protocol

/**
 * What the checkout needs from the Stripe module, which it must not depend on directly.
 */
interface IStripeCapacity {

    fun getNewCreditCardWidget(): INewCreditCardWidget?

    fun isStripePaymentMethod(method: String?): Boolean
}
