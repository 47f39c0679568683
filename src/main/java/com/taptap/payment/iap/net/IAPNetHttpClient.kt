/*
 * A zero-argument factory yielding an authorized TapHttp client.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.kit.internal.http.TapHttp

internal object IAPNetHttpClient: () -> TapHttp {

    /**
     * Builds a new client per call, so enableLog is read each time.
     */
    override fun invoke(): TapHttp {
        return TapHttp.newBuilder(
            "TapPayment",
            "4.10.2"
        ).setLogEnable(TapPaymentConfig.enableLog).enableAuthorization().build()
    }
}
