package com.taptap.payment.protocol.bean

import kotlinx.serialization.json.JsonElement

/**
 * What a provider needs to run one payment: its params from the backend's pay info, the chosen method and,
 * for a new card, the card params.
 */
data class ProcessPaymentParamsBean(
    val providerParams: JsonElement?,
    val paymentMethod: String?,
    val paymentMethodType: PaymentMethodBean.Type?,
    val paymentMethodParams: Any? = null,
)
