/*
 * Runs one in-app purchase. It first requests a purchase record from the IAP implementation on the
 * IO dispatcher. It then builds checkout parameters from that record's order id, transaction id
 * and price, together with the product details, and opens the checkout page with a callback built
 * from the same record. Failures from the request or from building the checkout are tracked and
 * reported to the optional listener as a TapPaymentResult with null as the second argument. run
 * must be called from a coroutine.
 */
package com.taptap.payment.iap.impl

import android.app.Activity

import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.iap.tracker.TapIAPTracker
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.TapHttpException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProcessIapTask(
    private val pd: ProductDetails,
    private val params: BillingFlowParams,
    private val funcName: String,
    private val impl: TapTapIAPImpl,
    private val listener: PurchaseUpdatedListener?,
    private val activity: Activity
) {

    suspend fun run() {
        // withContext returns purchaseInternal's result to the caller's dispatcher, so the
        // onSuccess and onFailure blocks below do not run on IO.
        withContext(Dispatchers.IO) {
            impl.purchaseInternal(
                productDetails = pd,
                params = params,
            )
        }.onSuccess { requestBean: PurchaseInternalBean ->
            val taptapPrice = TapTapPriceBean(
                amount = requestBean.price.amount,
                currency = requestBean.price.currency,
                formatPrice = requestBean.price.formatPrice
            )

            val taptapGoods = TapTapGoodsDetail(
                goodsName = pd.name,
                goodsDescription = pd.description,
                price = taptapPrice,
                pictureUrl = pd.icon
            )

            // The fee reuses the goods price bean. A missing account id or description becomes an
            // empty string, and pageMode is left empty.
            val tapCheckOutParams = TapTapCheckOutParams(
                orderId = requestBean.id,
                businessType = PaymentBusinessType.IAP,
                pageMode = "",
                goodsDetail = taptapGoods,
                accountId = params.obfuscatedAccountId.orEmpty(),
                extData = pd.description.orEmpty(),
                fee = taptapPrice,
                transactionId = requestBean.transactionId,
            )
            val tapCheckOut = TapTapCheckOut.Builder()
                .params(tapCheckOutParams)
                .build()

            // If the builder yields no checkout, the purchase record is dropped. The failure is
            // tracked and the listener receives an ERROR result.
            if (tapCheckOut == null) {
                TapIAPTracker.trackFail(
                    funcName,
                    impl.currentSessionId,
                    msg = "processIAP TapTapCheckOut is null"
                )
                listener?.onPurchaseUpdated(
                    TapPaymentResult(
                        TapPaymentResponseCode.ERROR,
                        "TapTapCheckOut is null",
                    ), null
                )
                // Leaves only the onSuccess lambda, so checkout is never opened in this case.
                return@onSuccess
            }

            // Once the page is open, CheckOutResultCallback carries the outcome along with the
            // purchase record and listener. run reports nothing further itself.
            tapCheckOut.open(
                activity, CheckOutResultCallback(
                    impl = impl,
                    requestBean = requestBean,
                    listener = listener
                ),
            )
        }.onFailure {
            TapIAPTracker.trackFail(
                funcName,
                impl.currentSessionId,
                msg = "processIAP onFailure: ${it.message}"
            )
            // Server errors are mapped through IAPNet.handleFailedResult, and only a
            // PaymentException mapping is converted. Any other mapping, or null, falls back to
            // ERROR with the original message.
            val result = if (it is TapHttpException.ServerError) {
                IAPNet.handleFailedResult(it.error)?.let { it as? PaymentException }?.to()
                    ?: TapPaymentResult(TapPaymentResponseCode.ERROR, it.message)
            } else if (it is PaymentException) {
                // A PaymentException thrown directly supplies its own response code and message.
                it.to()
            } else {
                TapPaymentResult(TapPaymentResponseCode.ERROR, it.message)
            }
            TapLogger.d(
                "TapTapIAPImpl ${result.responseCode}, ${result.debugMessage}",
            )
            // Without a listener, the failure is only tracked and logged.
            listener?.onPurchaseUpdated(result, null)
        }
    }
}
