package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * A price; [amount] is in ten-thousandths of the currency unit, [formatPrice] is ready to show.
 * A [discountRate] of 0 means no discount, so [originalPrice] is not shown.
 */
@Parcelize
@Serializable
data class TapTapPriceBean(
    val amount: Long = 0L,
    val currency: String = "",
    val formatPrice: String = "",
    val originalPrice: String? = null,
    val discountRate: Int = 0,
) : Parcelable
