package com.taptap.payment.protocol.bean

/**
 * The result codes the SDK's callers (and the engine bridge) receive.
 */
enum class TapPaymentResponseCode(val value: Int) {
    OK(0),
    USER_CANCELED(1),
    ITEM_UNAVAILABLE(4),
    ILLEGAL_ARGUMENT(5),
    ERROR(6),
    LOGIN_ERROR(7),
    LOGIN_CANCEL(8),
}
