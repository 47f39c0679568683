/*
 * A payment failure with its ErrorCode; to() gives the caller's result, code mapped, message kept.
 */
package com.taptap.payment.protocol.error

import com.taptap.payment.protocol.bean.TapPaymentResult

class PaymentException(errorCode: ErrorCode, errMessage: String) : Exception(errMessage) {

    val code: ErrorCode = errorCode

    fun to(): TapPaymentResult = TapPaymentResult(code.to(), message)
}
