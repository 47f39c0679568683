/*
 * Wraps the purchase API's four backend endpoints: product details, order creation, finishing an
 * order and listing unfinished orders. Each builds a fresh IAPNetHttpClient request, either a POST
 * with a JSON body or a GET. newIAPCall turns it into a TapHttpCall whose mapper decodes the
 * response's data object into the expected type. Nothing is retried at this level, so failures
 * come back as a failed Result. handleFailedResult reuses the payment core's mapping for error
 * bodies.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONArray
import org.json.JSONObject

/**
 * The purchase API's backend requests. A failed answer ends as TapHttpException.ServerError,
 * which handleFailedResult maps to a PaymentException.
 */
internal object IAPNet {

    /**
     * The defaults let an answer missing either list decode as an empty list.
     */
    @Serializable
    class ProductDetailsResponse(
        val products: List<ProductDetails> = listOf(),
        val unavailableProductIds: List<String> = listOf(),
    )

    @Serializable
    class PurchasesResponse(val purchases: List<Purchase> = listOf())

    suspend fun queryProductDetails(
        productList: List<QueryProductDetailsParams.Product>,
        region: String,
    ): Result<ProductDetailsResponse> {
        /**
         * Body: a products array of objects with product_id and product_type, plus region only
         * when it is not empty.
         */
        return IAPNetHttpClient().postJson("/iap/v1/products")
            .addBody(JSONObject().apply {
                put("products", JSONArray(productList.map {
                    JSONObject().put("product_id", it.productId).put("product_type", it.productType)
                }))
                if (region.isNotEmpty()) {
                    put("region", region)
                }
            })
            .newIAPCall<ProductDetailsResponse>()
            .enqueueResult()
    }

    /**
     * Creates the order the checkout will pay; an empty account id is still sent.
     */
    suspend fun createOrder(productId: String, accountId: String): Result<PurchaseInternalBean> {
        return IAPNetHttpClient().postJson("/iap/v1/order/create")
            .addBody(JSONObject().put("product_id", productId).put("account_id", accountId))
            .newIAPCall<PurchaseInternalBean>()
            .enqueueResult()
    }

    suspend fun finishPurchase(id: String, purchaseToken: String): Result<Purchase> {
        return IAPNetHttpClient().postJson("/iap/v1/order/finish")
            .addBody(JSONObject().put("id", id).put("purchase_token", purchaseToken))
            .newIAPCall<Purchase>()
            .enqueueResult()
    }

    suspend fun queryUnfinishedPurchases(): Result<PurchasesResponse> {
        return IAPNetHttpClient().get("/iap/v1/order/unfinished")
            .newIAPCall<PurchasesResponse>()
            .enqueueResult()
    }

    /**
     * Maps an error body as the payment core maps its own.
     */
    fun handleFailedResult(error: TapHttpResponseError?): Throwable {
        // A new PaymentSDKNetImpl is created on each call only to reuse its mapping.
        return PaymentSDKNetImpl().handleFailedResult(error)
    }

    /**
     * The handler leaves every answer to the parser, which fails a failed envelope with
     * TapHttpException.ServerError.
     */
    private inline fun <reified T> AbsTapHttpParam<*>.newIAPCall(): TapHttpCall<T> {
        val handler = object : ITapHttpResponseHandler<T> {
            override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>? = null
        }
        val mapper: (TapHttpResponse<JsonObject>) -> T? = {
            try {
                // A response without data maps to null.
                it.data?.let { data -> TapJson.json.decodeFromJsonElement<T>(data) }
            } catch (e: Exception) {
                // A decoding error is logged and also maps to null, so a malformed body does not
                // throw out of the mapper.
                TapLogger.loge("TapJson", null, e)
                null
            }
        }
        // NoneRetry means no retry at the HTTP level; the single reconnect attempt lives in
        // TapTapIAPImpl.request.
        return TapHttpCall(this, TapHttpParser.SdkDefaultParser(handler, mapper), TapHttpRetry.NoneRetry())
    }
}
