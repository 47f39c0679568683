package com.taptap.payment.protocol

import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * Backend requests the provider activities make themselves.
 */
interface INetReq {

    /**
     * Authorizes the transaction with the nonce or auth code the provider returned.
     */
    suspend fun authorOrder(orderId: String, nonceOrAuthCode: String): Result<TapTapTransaction>
}
