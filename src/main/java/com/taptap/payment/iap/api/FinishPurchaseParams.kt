/*
 * Immutable input of finishPurchaseAsync, built through newBuilder; a null id or purchaseToken is
 * sent to the backend as an empty string.
 */
package com.taptap.payment.iap.api

class FinishPurchaseParams private constructor(val id: String?, val purchaseToken: String?) {

    class Builder internal constructor() {
        private var id: String? = null
        private var purchaseToken: String? = null

        fun setId(id: String?) = apply { this.id = id }

        fun setPurchaseToken(purchaseToken: String?) = apply { this.purchaseToken = purchaseToken }

        fun build() = FinishPurchaseParams(id, purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
