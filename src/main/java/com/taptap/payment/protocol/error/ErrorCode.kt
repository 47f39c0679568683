package com.taptap.payment.protocol.error

import com.taptap.payment.protocol.bean.TapPaymentResponseCode

/**
 * The payment errors; [code] is the number the backend sends with a "business_code_error".
 */
enum class ErrorCode(val code: Int) {
    PAYMENT_FAILED(1001),
    PAYMENT_CANCEL(1002),
    PAYMENT_PARAMS_ERROR(1003),
    UNKNOWN(1004),
    NETWORK_ERROR(1005),
    PAYMENT_TOO_MANY_REQUEST(1006),
    INTERNAL_SERVER_ERROR(1007),
    ORDER_NOT_APPROVED(1008),
    ORDER_VERIFY_ERROR(1009),
    TIME_NOT_SYNC(1010),
    NOT_LOGIN(1011);

    /**
     * The code the caller receives: a cancel, a sign-in or a params error keep their meaning, all else is ERROR.
     */
    fun to(): TapPaymentResponseCode = when (this) {
        PAYMENT_CANCEL -> TapPaymentResponseCode.USER_CANCELED
        NOT_LOGIN -> TapPaymentResponseCode.LOGIN_ERROR
        PAYMENT_PARAMS_ERROR -> TapPaymentResponseCode.ILLEGAL_ARGUMENT
        else -> TapPaymentResponseCode.ERROR
    }

    companion object {
        fun fromInt(code: Int): ErrorCode? = entries.firstOrNull { it.code == code }
    }
}
