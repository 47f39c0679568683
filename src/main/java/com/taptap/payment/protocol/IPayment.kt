package com.taptap.payment.protocol

import android.app.Activity
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams

/**
 * A payment provider. The checkout finds the implementations through ServiceLoader and picks one by [provider].
 */
interface IPayment {

    val provider: String

    /**
     * The provider's own settings from the backend; providers that need none keep this empty body.
     */
    fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {}

    fun register(activity: Activity)

    /**
     * Called before each payment; providers reset their per-payment state after calling super.
     */
    fun preparePayment() {}

    suspend fun getTradeCreationParams(): TradeCreationParams

    suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction>
}
