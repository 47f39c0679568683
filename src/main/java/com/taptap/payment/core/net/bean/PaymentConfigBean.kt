package com.taptap.payment.core.net.bean

import kotlinx.serialization.Serializable

/**
 * The payment methods the backend offers, by provider.
 */
@Serializable
data class PaymentConfigBean(val methods: Map<String, List<String>> = emptyMap())
