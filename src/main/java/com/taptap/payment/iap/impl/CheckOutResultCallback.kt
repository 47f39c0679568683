/*
 * Bridges the checkout's callback to the purchase API. Cancel and Failed go straight to the
 * listener. Succeed starts a coroutine on the implementation's main scope, which looks the order
 * up among unfinished purchases by requestBean's id. When auto-acknowledge is on, the purchase
 * returned by finishing the order replaces the one that was found.
 */
package com.taptap.payment.iap.impl

import com.taptap.payment.checkout.api.TapTapCheckOutCallback
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.iap.tracker.TapIAPTracker
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.launch

/**
 * Turns the checkout's result into the purchase listener's call. A paid checkout is reported with
 * the backend's purchase of the order, finished first when auto-acknowledge is on.
 */
class CheckOutResultCallback(
    private val impl: TapTapIAPImpl,
    private val requestBean: PurchaseInternalBean,
    private val listener: PurchaseUpdatedListener?,
) : TapTapCheckOutCallback {

    override fun onCheckoutResult(result: CheckoutResult) {
        when (result) {
            is CheckoutResult.Succeed -> impl.scope.launch {
                // Every failure lands in onFailure, because mapCatching turns thrown exceptions
                // into a failed Result: the query's own failure, a missing order, or getOrThrow's
                // error from finishing.
                impl.queryUnfinishedPurchases().mapCatching { purchases ->
                    val purchase = purchases.firstOrNull { it.orderId == requestBean.id }
                        ?: throw PaymentException(ErrorCode.ORDER_VERIFY_ERROR, "no paid purchase for order ${requestBean.id}")
                    if (impl.billingOption.enableAutoAcknowledge) {
                        // A purchase without a token is finished with an empty one.
                        impl.finishPurchase(requestBean.id, purchase.purchaseToken.orEmpty()).getOrThrow()
                    } else {
                        purchase
                    }
                }.onSuccess {
                    listener?.onPurchaseUpdated(TapPaymentResult(TapPaymentResponseCode.OK, ""), it)
                }.onFailure {
                    TapIAPTracker.trackFail("onCheckoutResult", impl.currentSessionId, msg = "purchase of paid order: ${it.message}")
                    // toResult maps a server error body, so the caller gets the backend's own code
                    // rather than a bare ERROR.
                    listener?.onPurchaseUpdated(impl.toResult(it), null)
                }
            }

            is CheckoutResult.Cancel -> listener?.onPurchaseUpdated(
                TapPaymentResult(TapPaymentResponseCode.USER_CANCELED, "user canceled"), null
            )

            is CheckoutResult.Failed -> listener?.onPurchaseUpdated(TapPaymentResult(result.code, result.message), null)
        }
    }
}
