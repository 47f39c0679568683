package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A payment method offered by the backend: [method] names it, [provider] names the IPayment that runs it.
 */
@Parcelize
@Serializable
data class PaymentMethodBean(
    val method: String? = null,
    val provider: String? = null,
    val text: String? = null,
    val icon: String? = null,
    val activated: Boolean = false,
    val price: TapTapPriceBean? = null,
    val type: Type? = null,
) : Parcelable {

    /**
     * The card the user entered for a new-card method; only held in memory, never sent or parceled.
     */
    @IgnoredOnParcel
    @Transient
    private var stripeNewCardParams: Any? = null

    fun setStripeNewCardParams(params: Any?) {
        stripeNewCardParams = params
    }

    fun getStripeNewCardParams(): Any? = stripeNewCardParams

    enum class Type {
        AUTO_DEBIT,
        AUTO_DEBIT_ADD,
    }
}
