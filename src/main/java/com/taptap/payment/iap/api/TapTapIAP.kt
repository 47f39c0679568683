package com.taptap.payment.iap.api

import android.app.Activity
import com.taptap.payment.iap.impl.TapTapIAPImpl

/**
 * The in-app purchase API. Every call works in the background and reports to its listener on the
 * main thread.
 */
class TapTapIAP(billingOption: TapBillingOption) {

    private val impl = TapTapIAPImpl(billingOption)

    /**
     * When on, a request that can't reach the backend is sent once more.
     */
    var autoReconnectEnabled: Boolean by impl::autoReconnectEnabled

    fun queryProductDetailsAsync(
        queryProductDetailsParams: QueryProductDetailsParams,
        listener: ProductDetailsResponseListener,
    ) = impl.queryProductDetailsAsync(queryProductDetailsParams, listener)

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams, listener: PurchaseUpdatedListener) =
        impl.launchBillingFlow(activity, params, listener)

    fun finishPurchaseAsync(params: FinishPurchaseParams, listener: FinishPurchaseResponseListener) =
        impl.finishPurchaseAsync(params, listener)

    fun queryUnfinishedPurchaseAsync(listener: PurchasesResponseListener) =
        impl.queryUnfinishedPurchaseAsync(listener)
}
