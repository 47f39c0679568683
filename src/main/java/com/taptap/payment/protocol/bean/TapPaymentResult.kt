/*
 * The result handed to each listener: a response code, plus a message that may be empty or null.
 */
package com.taptap.payment.protocol.bean

data class TapPaymentResult(val responseCode: TapPaymentResponseCode, val debugMessage: String?)
