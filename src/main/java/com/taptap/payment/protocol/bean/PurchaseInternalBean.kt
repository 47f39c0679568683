package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

/**
 * The order the purchase API creates for a product before the checkout opens.
 */
@Serializable
data class PurchaseInternalBean(
    val id: String = "",
    val transactionId: String = "",
    val price: TapTapPriceBean = TapTapPriceBean(),
)
