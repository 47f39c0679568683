package com.taptap.payment.checkout.api

import android.app.Activity
import android.content.Intent
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.page.PaymentActivity

/**
 * Opens the checkout pages for one trade. The callback is kept until the pages hand it a result.
 */
class TapTapCheckOut private constructor(private val params: TapTapCheckOutParams) {

    class Builder {
        private var params: TapTapCheckOutParams? = null

        fun params(params: TapTapCheckOutParams): Builder = apply { this.params = params }

        fun build(): TapTapCheckOut? = params?.let { TapTapCheckOut(it) }
    }

    fun open(activity: Activity, callback: TapTapCheckOutCallback) {
        checkOutCallback = callback
        activity.startActivity(
            Intent(activity, PaymentActivity::class.java).putExtra("checkout_params", params)
        )
    }

    internal companion object {
        /**
         * Set by open; onCheckoutResult takes it, so each checkout reports once.
         */
        var checkOutCallback: TapTapCheckOutCallback? = null
    }
}
