/*
 * Carries one trade's checkout data to PaymentActivity as the parcelable "checkout_params" extra.
 * orderId and transactionId may be null, and every field is read-only.
 */
package com.taptap.payment.checkout.api.bean

import android.os.Parcelable
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import kotlinx.parcelize.Parcelize

@Parcelize
class TapTapCheckOutParams(
    val orderId: String?,
    val businessType: PaymentBusinessType,
    val pageMode: String,
    val goodsDetail: TapTapGoodsDetail,
    val accountId: String,
    val extData: String,
    val fee: TapTapPriceBean,
    val transactionId: String?,
) : Parcelable
