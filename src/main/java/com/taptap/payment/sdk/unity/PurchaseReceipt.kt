/*
 * Serializable purchase record whose product ID, token and order ID are all required with no
 * defaults.
 */
package com.taptap.payment.sdk.unity

import kotlinx.serialization.Serializable

@Serializable
internal data class PurchaseReceipt(
    val productId: String,
    val purchaseToken: String,
    val orderId: String,
)
