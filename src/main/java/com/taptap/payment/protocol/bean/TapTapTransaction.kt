package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * A checkout transaction as the backend returns it.
 */
@Parcelize
@Serializable
data class TapTapTransaction(
    val transactionId: String = "",
    val referenceOrderId: String = "",
    val price: TapTapPriceBean? = null,
) : Parcelable
