/*
 * Parcelable goods summary that can travel in an Intent; only price is required, and the other
 * fields may be null.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TapTapGoodsDetail(
    val goodsName: String?,
    val goodsDescription: String?,
    val price: TapTapPriceBean,
    val pictureUrl: String?,
) : Parcelable
