/*
 * Each call builds a new TapHttp client with authorization enabled and logging controlled by
 * TapPaymentConfig.
 */
package com.taptap.payment.checkout.net

import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.kit.internal.http.TapHttp

/**
 * 收银台网络请求使用的带鉴权的 TapHttp 客户端
 */
internal object CheckOutNetHttpClient :
    () -> TapHttp {
    override fun invoke(): TapHttp {
        return TapHttp.newBuilder("TapPayment", "4.10.2")
            .setLogEnable(TapPaymentConfig.enableLog)
            .enableAuthorization()
            .build()
    }
}
