/*
 * Serializable init settings; omitted fields default to region code 1, logging off and isRNDMode
 * off.
 */
package com.taptap.payment.sdk.unity.config

import kotlinx.serialization.Serializable

@Serializable
internal data class PaymentInitConfig(
    val regionCode: Int = 1,
    val enableLog: Boolean = false,
    val isRNDMode: Boolean = false
)
