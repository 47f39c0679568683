/*
 * Request body for creating a trade. The reference order id, business type and price are required;
 * the optional fields default to null, so callers set only those they have.
 */
package com.taptap.payment.core.net.bean

import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapTapPriceBean

data class CreateTradeRequestBean(
    val merchantId: String?,
    val referenceOrderId: String,
    val type: PaymentBusinessType,
    val method: String?,
    val methodType: String?,
    val price: TapTapPriceBean,
    val description: String? = null,
    val extra: String? = null,
    val methodHash: String? = null,
    val deviceData: String? = null,
    val paramsReturnUrl: String? = null,
)
