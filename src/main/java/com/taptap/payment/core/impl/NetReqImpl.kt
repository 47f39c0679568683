/*
 * Forwards the order id and the nonce or auth code to PaymentNetProxy.authorize and returns its
 * Result unchanged.
 */
package com.taptap.payment.core.impl

import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * The registered INetReq: authorizes through the backend.
 */
class NetReqImpl : INetReq {

    override suspend fun authorOrder(orderId: String, nonceOrAuthCode: String): Result<TapTapTransaction> =
        PaymentNetProxy.authorize(orderId, nonceOrAuthCode)
}
