/*
 * Receives a product query's result; on failure the details list is null and every requested
 * product id is listed as unavailable.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.protocol.bean.TapPaymentResult

interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(
        result: TapPaymentResult,
        productDetailApiBeans: MutableList<ProductDetails>?,
        unavailableProductIds: MutableList<String>?
    )
}
