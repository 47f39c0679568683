/*
 * Checks two mappings. Backend integer codes round-trip through ErrorCode.fromInt, and each
 * ErrorCode converts by to() into a caller-facing TapPaymentResponseCode. A PaymentException
 * converts into a TapPaymentResult that keeps its message. The second test resolves toErrorText
 * against the Robolectric application's string resources.
 */
package com.taptap.payment.protocol

import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.error.toErrorText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorRulesTest {

    @Test
    fun backendCodesMapToErrorCodesAndThoseToCallerCodes() {
        // Every entry must map back to itself, so no two entries share a code; -1 matches none and
        // gives null.
        ErrorCode.entries.forEach { assertEquals(it, ErrorCode.fromInt(it.code)) }
        assertNull(ErrorCode.fromInt(-1))
        assertEquals(TapPaymentResponseCode.USER_CANCELED, ErrorCode.PAYMENT_CANCEL.to())
        assertEquals(TapPaymentResponseCode.LOGIN_ERROR, ErrorCode.NOT_LOGIN.to())
        assertEquals(TapPaymentResponseCode.ILLEGAL_ARGUMENT, ErrorCode.PAYMENT_PARAMS_ERROR.to())
        // ORDER_VERIFY_ERROR gets no caller code of its own and falls to the generic ERROR.
        assertEquals(TapPaymentResponseCode.ERROR, ErrorCode.ORDER_VERIFY_ERROR.to())
        assertEquals(
            TapPaymentResult(TapPaymentResponseCode.USER_CANCELED, "closed"),
            PaymentException(ErrorCode.PAYMENT_CANCEL, "closed").to()
        )
    }

    @Test
    fun errorTextIsTheMessageOrTheCodesOwnText() {
        val context = RuntimeEnvironment.getApplication()
        // A null message makes every code fall back to its own resource text.
        val texts = ErrorCode.entries.associateWith { it.toErrorText(null, context) }
        assertEquals(context.getString(R.string.page_purchase_on_network_error), texts[ErrorCode.NETWORK_ERROR])
        // A blank message such as " " counts as absent, so the code's own text is used.
        assertEquals(
            context.getString(R.string.page_purchase_on_too_many_request),
            ErrorCode.PAYMENT_TOO_MANY_REQUEST.toErrorText(" ", context)
        )
        // one text per kind of failure: only the two unconfirmed-order codes and failed/unknown share one
        assertEquals(ErrorCode.entries.size - 2, texts.values.toSet().size)
        // A non-blank message wins over the code's text.
        assertEquals("Card declined", ErrorCode.PAYMENT_FAILED.toErrorText("Card declined", context))
    }
}
