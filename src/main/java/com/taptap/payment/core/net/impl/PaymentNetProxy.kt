/*
 * Forwards each payment network call to a single IPaymentNetExternal implementation held by a
 * process-wide singleton, and returns that implementation's Result unchanged. The implementation
 * must be installed through init before the first call, and that one reference is the only state
 * the object keeps.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import org.json.JSONException

object PaymentNetProxy : IPaymentNetExternal {
    /**
     * Every override reads this without a check, so calling any method before init throws
     * UninitializedPropertyAccessException instead of returning a failed Result.
     */
    private lateinit var paymentNetInstance: IPaymentNetExternal

    /**
     * Being internal, only this module can install the delegate; a second call replaces it for
     * every later call from any caller.
     */
    internal fun init(paymentNetInstance: IPaymentNetExternal) {
        this.paymentNetInstance = paymentNetInstance
    }

    override suspend fun getPaymentConfig(): Result<PaymentConfigBean> {
        return paymentNetInstance.getPaymentConfig()
    }

    override suspend fun getProviderParams(): Result<ProviderParamsListBean> {
        return paymentNetInstance.getProviderParams()
    }

    /**
     * Declares JSONException for Java callers, but the proxy catches nothing, so such an exception
     * from the delegate propagates out of the suspend call.
     */
    @Throws(JSONException::class)
    override suspend fun createTrade(
        createTradeRequestBean: CreateTradeRequestBean
    ): Result<CreateTradeResponseBean> {
        return paymentNetInstance.createTrade(createTradeRequestBean)
    }

    override suspend fun authorize(transactionId: String, paymentNonce: String): Result<TapTapTransaction> {
        return paymentNetInstance.authorize(transactionId, paymentNonce)
    }

    override suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        totalTimeout: Long
    ): Result<TapTapTransaction> {
        // The arguments, including nulls and totalTimeout, pass through unchecked, so any timeout
        // handling belongs to the delegate.
        return paymentNetInstance.confirmPaid(
            merchantId,
            transactionId,
            referenceOrderId,
            totalTimeout
        )
    }

    override suspend fun queryPayInfo(queryInfoRequestBean: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean> {
        return paymentNetInstance.queryPayInfo(queryInfoRequestBean)
    }


    override suspend fun cancel(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction> {
        return paymentNetInstance.cancel(merchantId, transactionId, referenceOrderId)
    }

    @Throws(JSONException::class)
    override suspend fun refund(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction> {
        return paymentNetInstance.refund(merchantId, transactionId, referenceOrderId)
    }
}
