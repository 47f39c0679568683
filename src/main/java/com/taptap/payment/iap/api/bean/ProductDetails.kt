/*
 * Product info decoded from the product query's answer; any missing field decodes as null.
 */
package com.taptap.payment.iap.api.bean

import kotlinx.serialization.Serializable

@Serializable
data class ProductDetails(
    val productId: String? = null,
    val name: String? = null,
    val description: String? = null,
    val icon: String? = null,
)
