/*
 * Implements the purchase API on one main-thread scope. Each public call launches a coroutine
 * there, runs its backend request through request, and calls its listener with OK or with the
 * failure mapped by toResult. request moves the work to the IO dispatcher, repeats it once on a
 * network error while autoReconnectEnabled is set, and logs the Result when logging is on. The
 * billing flow resets currentSessionId, checks the product and hands the rest to ProcessIapTask.
 * CheckOutResultCallback reuses queryUnfinishedPurchases, finishPurchase and toResult afterwards.
 */
package com.taptap.payment.iap.impl

import android.app.Activity
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.FinishPurchaseResponseListener
import com.taptap.payment.iap.api.ProductDetailsResponseListener
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.iap.api.PurchasesResponseListener
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.api.TapBillingOption
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.TapHttpException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * The work of TapTapIAP: backend requests run on the IO dispatcher, listeners are called from
 * [scope], on the main thread.
 */
class TapTapIAPImpl internal constructor(internal val billingOption: TapBillingOption) {

    /**
     * On by default; request reads it on each call, so a change applies to the next request.
     */
    internal var autoReconnectEnabled = true

    /**
     * Main-thread scope, also used by CheckOutResultCallback for its follow-up requests.
     */
    internal val scope = MainScope()

    /**
     * A new id for each billing flow, so its tracked failures can be told apart.
     */
    var currentSessionId: String = ""
        private set

    internal fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        scope.launch {
            request { IAPNet.queryProductDetails(params.productList, billingOption.region) }.onSuccess {
                // The lists are copied because the listener takes MutableList.
                listener.onProductDetailsResponse(ok(), it.products.toMutableList(), it.unavailableProductIds.toMutableList())
            }.onFailure { e ->
                // Nothing could be checked, so every requested id is reported as unavailable.
                listener.onProductDetailsResponse(toResult(e), null, params.productList.map { it.productId }.toMutableList())
            }
        }
    }

    internal fun launchBillingFlow(activity: Activity, params: BillingFlowParams, listener: PurchaseUpdatedListener) {
        // Set before the coroutine starts, so failures tracked for this flow, including those in
        // CheckOutResultCallback, carry the new id; a second flow started before the first ends
        // overwrites it.
        currentSessionId = UUID.randomUUID().toString()
        scope.launch {
            // A missing product ends the flow with ILLEGAL_ARGUMENT before any request is made.
            val pd = params.productDetailsParams?.productDetails
                ?: return@launch listener.onPurchaseUpdated(
                    TapPaymentResult(TapPaymentResponseCode.ILLEGAL_ARGUMENT, "productDetails is null"), null
                )
            ProcessIapTask(pd, params, "launchBillingFlow", this@TapTapIAPImpl, listener, activity).run()
        }
    }

    /**
     * Creates the backend order of the product, with the trade the checkout pays.
     */
    suspend fun purchaseInternal(productDetails: ProductDetails, params: BillingFlowParams): Result<PurchaseInternalBean> =
        request { IAPNet.createOrder(productDetails.productId.orEmpty(), params.obfuscatedAccountId.orEmpty()) }

    internal fun finishPurchaseAsync(params: FinishPurchaseParams, listener: FinishPurchaseResponseListener) {
        scope.launch {
            // A null id or token becomes an empty string, and the backend decides whether it is
            // valid.
            finishPurchase(params.id.orEmpty(), params.purchaseToken.orEmpty())
                .onSuccess { listener.onFinishPurchaseResponse(ok(), it) }
                .onFailure { listener.onFinishPurchaseResponse(toResult(it), null) }
        }
    }

    internal fun queryUnfinishedPurchaseAsync(listener: PurchasesResponseListener) {
        scope.launch {
            queryUnfinishedPurchases()
                .onSuccess { listener.onQueryPurchasesResponse(ok(), it.toMutableList()) }
                .onFailure { listener.onQueryPurchasesResponse(toResult(it), null) }
        }
    }

    internal suspend fun finishPurchase(id: String, purchaseToken: String): Result<Purchase> =
        request { IAPNet.finishPurchase(id, purchaseToken) }

    /**
     * Only the purchases list of the answer is kept; a failure passes through unchanged.
     */
    internal suspend fun queryUnfinishedPurchases(): Result<List<Purchase>> =
        request { IAPNet.queryUnfinishedPurchases() }.map { it.purchases }

    /**
     * A server error body is mapped through IAPNet.handleFailedResult, anything else is ERROR.
     */
    internal fun toResult(e: Throwable): TapPaymentResult {
        // Example: a ServerError's body becomes a PaymentException whose to() gives its result
        // code; a NetworkError is not a PaymentException, so it becomes ERROR with its message.
        val error = if (e is TapHttpException.ServerError) IAPNet.handleFailedResult(e.error) else e
        // The fallback message comes from the original exception, not from the mapped error.
        return (error as? PaymentException)?.to() ?: TapPaymentResult(TapPaymentResponseCode.ERROR, e.message)
    }

    private fun ok() = TapPaymentResult(TapPaymentResponseCode.OK, "")

    /**
     * block runs at most twice: a second time only when autoReconnectEnabled is set and the first
     * Result failed with a NetworkError. The second Result is returned whatever it holds.
     */
    private suspend fun <T> request(block: suspend () -> Result<T>): Result<T> = withContext(Dispatchers.IO) {
        block().let {
            if (autoReconnectEnabled && it.exceptionOrNull() is TapHttpException.NetworkError) block() else it
        }
    }.also {
        // Runs after leaving the IO context and logs only the final Result.
        if (billingOption.enableLog) {
            TapLogger.d("TapTapIAPImpl $it")
        }
    }
}
