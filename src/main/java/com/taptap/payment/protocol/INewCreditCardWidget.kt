package com.taptap.payment.protocol

import android.content.Context
import android.view.View

/**
 * A card entry view whose card params are handed on to the provider as an opaque value.
 */
interface INewCreditCardWidget {

    fun getView(context: Context): View

    fun validateAllFields(): Boolean

    fun getCreditCardParams(): Any?

    fun setCardValidCallback(callback: (Boolean) -> Unit)
}
