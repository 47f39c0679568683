package com.taptap.payment.protocol.error

import android.content.Context

/**
 * Turns a provider's error code into a text for the user.
 */
interface IPaymentErrorConvert {

    fun name(): String

    fun explain(context: Context?, error: String): String
}
