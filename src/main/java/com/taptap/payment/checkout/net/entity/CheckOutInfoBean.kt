package com.taptap.payment.checkout.net.entity

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import kotlinx.serialization.Serializable

/**
 * What the backend answers for the checkout page of a trade: the price to pay, the offer (a
 * percentage, 0 for none) and the payment methods.
 */
@Serializable
internal class CheckOutInfoBean(
    val price: TapTapPriceBean? = null,
    val offer: Int = 0,
    val methods: List<PaymentMethodBean> = emptyList(),
)
