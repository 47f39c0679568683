/*
 * Serializable pair of product id and product type for kotlinx.serialization.
 */
package com.taptap.payment.sdk.unity

import kotlinx.serialization.Serializable

@Serializable
internal data class Product(
    val productId: String,
    val productType: String
)
