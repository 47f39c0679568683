/*
 * Bridges a game engine's payment calls to the TapTap in-app purchase client and answers each
 * request by passing a JSON-encoded EngineBridgeResult string to the engine callback. The IAP
 * client is built lazily from InternalConfig's payment options on first use. A successful
 * retrieveProducts fills productCache, and purchase accepts only ids found there. Successful
 * purchases and restored unfinished purchases fill purchaseCache keyed by order id, which
 * finishTransaction looks up and clears once the purchase is finished. Both caches are concurrent
 * maps shared between the bridge methods and the listener callbacks.
 */
package com.taptap.payment.sdk.unity

import android.app.Activity
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.FinishPurchaseResponseListener
import com.taptap.payment.iap.api.ProductDetailsResponseListener
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.iap.api.PurchasesResponseListener
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.api.TapBillingOption
import com.taptap.payment.iap.api.TapTapIAP
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.TapPaymentResponseCode.ERROR
import com.taptap.payment.protocol.bean.TapPaymentResponseCode.ILLEGAL_ARGUMENT
import com.taptap.payment.protocol.bean.TapPaymentResponseCode.ITEM_UNAVAILABLE
import com.taptap.payment.protocol.bean.TapPaymentResponseCode.OK
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.sdk.unity.config.PaymentInitConfig
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeResult
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.util.concurrent.ConcurrentHashMap

internal class BridgePaymentServiceImpl : BridgePaymentService {


    /**
     * Built on first access from the SDK's payment options. Null fields fall back to an empty
     * region, logging off, auto-acknowledge off and auto-reconnect on.
     */
    private val payment: TapTapIAP? by lazy {
        val options = InternalConfig.sdkOption.paymentOptions
        // Overrides the global log flag only when the option is set, so a null value keeps the
        // flag that initSDK applied.
        options.logEnabled?.let { TapPaymentConfig.enableLog = it }
        val iap = TapTapIAP(
            billingOption = TapBillingOption(
                region = options.region ?: "",
                enableLog = options.logEnabled ?: false,
                enableAutoAcknowledge = options.enableAutoAcknowledge ?: false,

                )
        )

        iap.autoReconnectEnabled = options.autoReconnectEnabled ?: true
        iap
    }

    /**
     * Product details keyed by product id, filled by retrieveProductsSafeArgs. Purchase refuses
     * any id missing here, so products must be retrieved before they can be bought.
     */
    private val productCache: ConcurrentHashMap<String, ProductDetails> = ConcurrentHashMap()
    /**
     * Purchases keyed by order id, filled by successful purchases and by restorePurchase. An entry
     * is removed only after finishPurchaseAsync reports OK for it.
     */
    private val purchaseCache: ConcurrentHashMap<String, Purchase> = ConcurrentHashMap()

    override fun initSDK(
        activity: Activity?,
        clientId: String?,
        clientToken: String?,
        initConfig: String?
    ) {
        // An empty or unparsable config falls back to the defaults
        val cfg = (initConfig ?: "").let {
            if (it.isEmpty()) {
                null
            } else {
                try {
                    TapJson.json.decodeFromString<PaymentInitConfig>(it)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            }
        } ?: PaymentInitConfig()
        // The mode and log flags are applied even when the argument check below fails and the SDK
        // is not initialized.
        TapTapKit.setRND(cfg.isRNDMode)
        TapPaymentConfig.enableLog = cfg.enableLog
        // Empty strings count as missing, so clientId "" only logs an error and returns without
        // initializing.
        if (activity == null || clientId.isNullOrEmpty() || clientToken.isNullOrEmpty()) {
            TapLogger.loge(TAG, "initSDK arguments error activity: $activity, clientId: $clientId, clientToken: $clientToken")
            return
        }
        val option = TapTapSdkOptions(clientId, clientToken, cfg.regionCode, null, cfg.enableLog)
        TapTapSdk.init(activity, option)
    }


    /**
     * A null callback leaves no way to report, so the call only logs.
     */
    override fun retrieveProducts(productStrings: Array<String>?, callback: EngineBridgeCallback?) {
        if (callback == null) {
            TapLogger.loge(TAG, "retrieveProducts arguments error , callback == null")
            return
        }
        // Blank ids are dropped, so ["a", " ", ""] queries only "a". If nothing is left,
        // ILLEGAL_ARGUMENT is reported and no query is made.
        val products = (productStrings?.filter { it.isNotBlank() } ?: listOf())
        if (products.isEmpty()) {
            invokeResult(
                callback,
                EngineBridgeResult(
                    code = ILLEGAL_ARGUMENT.value,
                    msg = "error argument",
                    data = "no valid product id"
                )
            )
            return
        }
        retrieveProductsSafeArgs(products, callback)
    }

    private fun retrieveProductsSafeArgs(products: List<String>, callback: EngineBridgeCallback) {
        // Every id is queried with product type "inapp".
        val productList: List<QueryProductDetailsParams.Product> = products.map {
            QueryProductDetailsParams.Product
                .newBuilder()
                .setProductId(it)
                .setProductType("inapp")
                .build()
        }
        val params: QueryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        // The engine hears back only through this listener, on success and on failure alike.
        payment?.queryProductDetailsAsync(
            queryProductDetailsParams = params,
            listener = object : ProductDetailsResponseListener {
                override fun onProductDetailsResponse(
                    result: TapPaymentResult,
                    productDetailApiBeans: MutableList<ProductDetails>?,
                    unavailableProductIds: MutableList<String>?
                ) {
                    // Unavailable ids alone do not make the call fail; they are appended to the
                    // success message. Details with a null productId are still returned but are
                    // not cached, so purchase will reject them.
                    if (result.responseCode == OK && productDetailApiBeans != null) {
                        for (apiBean in productDetailApiBeans) {
                            apiBean.productId?.let { productCache[it] = apiBean }
                        }
                        val data = EngineBridgeResult(
                            OK.value,
                            msg = "success + unavailableProductIds: $unavailableProductIds"
                            , data = productDetailApiBeans.toTypedArray()
                        )
                        val json = try {
                            TapJson.json.encodeToString(data)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                        // An encoding failure still calls back, with an empty string.
                        callback.onResult(json ?: "")
                    } else {
                        // The message joins the debug message and the unavailable-id list, so
                        // "timeout" with [b] gives "timeout[b]". The code is always ERROR,
                        // whatever the SDK returned.
                        invokeResult(
                            callback,
                            EngineBridgeResult(
                                code = ERROR.value,
                                msg = "${result.debugMessage ?: ""}$unavailableProductIds",
                                data = result.toString()
                            )
                        )
                    }
                }

            })
    }

    override fun purchase(
        activity: Activity?,
        productId: String?,
        payload: String?,
        callback: EngineBridgeCallback?
    ) {
        if (callback == null) {
            TapLogger.loge(TAG, "purchase arguments error , callback == null")
            return
        }
        // A missing activity is also reported as ITEM_UNAVAILABLE, the same code as an id that an
        // earlier successful retrieveProducts did not cache.
        if (productId == null || !productCache.containsKey(productId) || activity == null) {
            invokeResult(
                callback,
                EngineBridgeResult(
                    code = ITEM_UNAVAILABLE.value,
                    msg = "Invalid Product, please check it again. productId: $productId",
                    data = productId
                )
            )
            return
        }
        val productDetailsParams = BillingFlowParams
            .newBuilder()
            .setProductDetailsParams(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productCache[productId])
                    .build()
            )
            .setObfuscatedAccountId(payload)
            .build()
        payment?.launchBillingFlow(activity, productDetailsParams, object : PurchaseUpdatedListener {
            override fun onPurchaseUpdated(
                result: TapPaymentResult,
                purchase: Purchase?
            ) {
                // The receipt is built even on failure, with empty strings for absent fields. The
                // message becomes "success" whenever debugMessage is null or blank.
                val data = EngineBridgeResult(
                    code = result.responseCode.value,
                    msg = if (result.debugMessage.isNullOrBlank()) "success" else result.debugMessage ?: "success",
                    data = PurchaseReceipt(
                        purchase?.productId ?: "",
                        purchase?.purchaseToken ?: "",
                        purchase?.orderId ?: ""
                    ),
                )
                // Only OK purchases that carry an order id are cached, and finishTransaction looks
                // them up by that id.
                if (result.responseCode == OK && purchase != null) {
                    purchase.orderId?.let { purchaseCache[it] = purchase }
                }
                val json = try {
                    TapJson.json.encodeToString(data)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
                callback.onResult(json ?: "")
            }
        })
    }

    /**
     * transactionId must be the order id used as the purchaseCache key. A blank or unknown id only
     * logs, and nothing is called back.
     */
    override fun finishTransaction(transactionId: String?) {
        if (transactionId.isNullOrBlank()) {
            TapLogger.loge(TAG, "finishTransaction arguments error , transactionId: $transactionId")
            return
        }
        val purchase = purchaseCache[transactionId]
        if (purchase == null) {
            TapLogger.loge(TAG, "can't find purchase info , transactionId: $transactionId")
            return
        }
        // The order id and purchase token come from the cached purchase, not from the caller.
        payment?.finishPurchaseAsync(
            FinishPurchaseParams.newBuilder()
                .setId(purchase.orderId).setPurchaseToken(purchase.purchaseToken)
                .build(), object : FinishPurchaseResponseListener {
                override fun onFinishPurchaseResponse(result: TapPaymentResult, purchase: Purchase?) {
                    // On failure the entry stays cached, so a later call with the same id can try
                    // again.
                    if (result.responseCode == OK) {
                        purchaseCache.remove(transactionId)
                    } else {
                        TapLogger.loge(TAG, "finishTransaction failed, transactionId: $transactionId, result: $result")
                    }
                }
            }
        )
    }

    override fun restorePurchase(callback: EngineBridgeCallback?) {
        if (callback == null) {
            TapLogger.loge(TAG, "restorePurchase arguments error , callback == null")
            return
        }

        // Unfinished purchases are cached by order id, so finishTransaction also accepts the ids
        // of restored purchases.
        payment?.queryUnfinishedPurchaseAsync(object : PurchasesResponseListener {
            override fun onQueryPurchasesResponse(
                result: TapPaymentResult,
                purchases: MutableList<Purchase>?
            ) {
                if (result.responseCode == OK && purchases != null) {
                    for (apiBean in purchases) {
                        apiBean.orderId?.let { purchaseCache[it] = apiBean }
                    }
                    val data = EngineBridgeResult(
                        OK.value,
                        "success",
                        purchases.toTypedArray()
                    )
                    val json = try {
                        TapJson.json.encodeToString(data)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                    // The return leaves the listener here, so the failure reply below is not also
                    // sent.
                    return callback.onResult(json ?: "")
                }
                // A non-OK response or a null list reports the SDK's own response code, unlike
                // retrieveProducts, which always reports ERROR.
                invokeResult(
                    callback,
                    EngineBridgeResult(
                        code = result.responseCode.value,
                        msg = result.debugMessage ?: "",
                        data = "purchase restore purchase list size = ${purchases?.size} " +
                                ",purchases = $purchases"
                    )
                )
            }
        })

    }

    /**
     * Shared reply path for results with a string payload. Every result is logged at error level
     * before it is encoded, and an encoding failure sends an empty string so the callback is still
     * called.
     */
    private fun invokeResult(
        callback: EngineBridgeCallback,
        result: EngineBridgeResult<String>
    ) {
        TapLogger.loge(TAG, "callback invoke result: $result")
        val json = try {
            TapJson.json.encodeToString(result)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        callback.onResult(json ?: "")
    }

    companion object {
        const val TAG = "BridgePaymentServiceImpl"
    }
}
