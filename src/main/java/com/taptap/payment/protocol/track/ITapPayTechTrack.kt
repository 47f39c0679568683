package com.taptap.payment.protocol.track

/**
 * Technical tracking of one payment's duration, as the providers and their activities report its steps.
 */
interface ITapPayTechTrack {

    /**
     * Ends the payment's duration with how it ended ([result]) and a detail ([msg]).
     */
    fun setPaymentDurationEndType(result: String, msg: String = "")

    fun setPaymentDurationOpenUrlTime()

    fun setPaymentDurationReturnUrlTime()

    fun confirmPurchaseRequestTime()

    fun setBrainIntentType(type: String)
}
