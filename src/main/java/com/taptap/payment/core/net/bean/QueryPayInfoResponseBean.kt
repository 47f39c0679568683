package com.taptap.payment.core.net.bean

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The pay info of one transaction: the provider that runs its method and that provider's params
 * (decoded by the provider into its ProviderParamsBean class).
 */
@Serializable
data class QueryPayInfoResponseBean(
    val transactionId: String = "",
    val provider: String? = null,
    val providerParams: JsonObject? = null,
)
