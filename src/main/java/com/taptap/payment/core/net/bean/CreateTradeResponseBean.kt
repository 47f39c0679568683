package com.taptap.payment.core.net.bean

import com.taptap.payment.protocol.bean.TapTapPriceBean
import kotlinx.serialization.Serializable

/**
 * The trade the backend created: its transaction id, with the reference order id and price echoed.
 */
@Serializable
data class CreateTradeResponseBean(
    val transactionId: String = "",
    val referenceOrderId: String = "",
    val price: TapTapPriceBean? = null,
)
