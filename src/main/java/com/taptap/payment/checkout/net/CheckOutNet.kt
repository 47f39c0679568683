package com.taptap.payment.checkout.net

import com.taptap.payment.checkout.net.entity.CheckOutInfoBean
import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import org.json.JSONObject

/**
 * The checkout page's own backend requests.
 */
internal object CheckOutNet {

    /**
     * The product, offer and payment methods of the trade; backend errors map as for the core's calls.
     */
    suspend fun queryCheckOutInfo(transactionId: String?): Result<CheckOutInfoBean> =
        with(PaymentSDKNetImpl()) {
            CheckOutNetHttpClient().postJson("/checkout/v1/checkout-info")
                .addBody(JSONObject().put("transaction_id", transactionId))
                .newPaymentCall<CheckOutInfoBean>()
                .enqueueResult()
        }
}
