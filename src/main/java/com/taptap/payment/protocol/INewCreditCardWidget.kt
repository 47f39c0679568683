package com.taptap.payment.protocol

import android.content.Context

/**
 * A card entry view; the view and its card params are handed on as opaque values.
 */
interface INewCreditCardWidget {

    fun getView(context: Context): Any?

    fun validateAllFields(): Boolean

    fun getCreditCardParams(): Any?

    fun setCardValidCallback(callback: (Boolean) -> Unit)
}
