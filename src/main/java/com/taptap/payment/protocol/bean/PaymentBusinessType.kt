/*
 * The kind of business a payment belongs to; IAP is the only value.
 */
package com.taptap.payment.protocol.bean

enum class PaymentBusinessType {
    IAP,
}
