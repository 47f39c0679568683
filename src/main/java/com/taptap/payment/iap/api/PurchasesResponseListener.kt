/*
 * Receives the backend's unfinished purchases, or a null list with the failure's result when the
 * query fails.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.TapPaymentResult

interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: TapPaymentResult, purchases: MutableList<Purchase>?)
}
