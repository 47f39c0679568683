/*
 * Three calls record milliseconds since the payment's first step under fixed keys, the intent type
 * is kept as is, and the end call sends and clears them all.
 */
package com.taptap.payment.protocol.track

/**
 * The registered [ITapPayTechTrack]: every step goes to [TapPaymentTechnologyTrack.PaymentDuration].
 */
class TapPayTechTrack : ITapPayTechTrack {

    override fun setPaymentDurationEndType(result: String, msg: String) {
        // msg goes out as error_msg; after this call the next mark starts a new duration at zero.
        TapPaymentTechnologyTrack.PaymentDuration.endType(result, errorMsg = msg)
    }

    override fun setPaymentDurationOpenUrlTime() {
        TapPaymentTechnologyTrack.PaymentDuration.mark("open_url_time")
    }

    override fun setPaymentDurationReturnUrlTime() {
        TapPaymentTechnologyTrack.PaymentDuration.mark("return_url_time")
    }

    override fun confirmPurchaseRequestTime() {
        TapPaymentTechnologyTrack.PaymentDuration.mark("confirm_request_time")
    }

    override fun setBrainIntentType(type: String) {
        TapPaymentTechnologyTrack.PaymentDuration.set("intent_type", type)
    }
}
