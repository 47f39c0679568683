/*
 * The backend calls the payment core relies on, handed to PaymentNetProxy in
 * TapPaymentCoreStarter.init. Every call suspends and returns a Result, so failures come back as
 * values instead of being thrown.
 */
package com.taptap.payment.core.net

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction

interface IPaymentNetExternal {

    suspend fun getPaymentConfig(): Result<PaymentConfigBean>

    suspend fun getProviderParams(): Result<ProviderParamsListBean>

    suspend fun createTrade(createTradeRequestBean: CreateTradeRequestBean): Result<CreateTradeResponseBean>

    suspend fun authorize(transactionId: String, paymentNonce: String): Result<TapTapTransaction>

    /**
     * The pay page passes a null merchant id and CONFIRM_PAID_TIMEOUT as the total timeout.
     */
    suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        totalTimeout: Long
    ): Result<TapTapTransaction>

    suspend fun queryPayInfo(queryInfoRequestBean: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean>

    /**
     * Cancel and refund take the same three nullable ids as confirmPaid, without a timeout.
     */
    suspend fun cancel(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction>

    suspend fun refund(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction>
}
