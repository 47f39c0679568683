package com.taptap.payment.core.api.bean

/**
 * Asks the backend for the pay info of [transactionId] paid with [method]; [tradePaymentParams] carries what the
 * provider adds (its TradeCreationParams).
 */
data class TapTapQueryInfoRequestBean(
    val transactionId: String,
    val method: String?,
    val methodType: String? = null,
    val methodHash: String? = null,
    val tradePaymentParams: TradePaymentParams? = null,
) {
    data class TradePaymentParams(val deviceData: String?, val returnUrl: String?)
}
