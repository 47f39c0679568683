// Stands in for the platform SDK core's purchase analytics service (outside code that can't be had).
package com.taptap.sdk.core

interface DBService {
    fun trackPaymentPurchase(event: TapTapPurchasedEvent)
}

data class TapTapPurchasedEvent(
    val transactionId: String?,
    val referenceOrderId: String?,
    val amount: Double,
    val currency: String?,
    val source: String,
    val extra: String?,
)
