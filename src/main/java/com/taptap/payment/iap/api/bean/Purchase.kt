/*
 * Purchase as the backend returns it; finishPurchase sends purchaseToken with the order id.
 */
package com.taptap.payment.iap.api.bean

import kotlinx.serialization.Serializable

@Serializable
data class Purchase(
    val orderId: String? = null,
    val productId: String? = null,
    val purchaseToken: String? = null,
)
