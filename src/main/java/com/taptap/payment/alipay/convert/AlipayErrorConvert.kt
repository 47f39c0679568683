/*
 * Turns Alipay+ error codes into text the user sees. The singleton reports its provider name.
 * Given an Android context, it maps each known code to one of three string resources. Any other
 * code gets a general payment-failed string from the protocol module.
 */
package com.taptap.payment.alipay.convert

import android.content.Context
import com.taptap.payment.alipay.R
import com.taptap.payment.protocol.error.IPaymentErrorConvert

object AlipayErrorConvert : IPaymentErrorConvert {
    override fun name(): String {
        return "alipay_plus"
    }

    // Maps an Alipay error code to a localized message; without a context the raw code is returned.
    override fun explain(context: Context?, error: String): String {
        val result = context?.run {
            // Several codes share one message. Four verification, risk, KYC and status codes map
            // to account anomaly, and three amount or count codes map to transaction limit
            // exceeded. Any other code, empty included, falls to the general failure string.
            val stringRes = when (error) {
                "USER_PAYMENT_VERIFICATION_FAILED" ->
                    R.string.alipay_payment_error_account_anomaly

                "USER_AMOUNT_EXCEED_LIMIT" ->
                    R.string.alipay_payment_error_account_transaction_limit_exceeded

                "USER_BALANCE_NOT_ENOUGH" ->
                    R.string.alipay_payment_error_balance_is_insufficient

                "RISK_REJECT" ->
                    R.string.alipay_payment_error_account_anomaly

                "USER_KYC_NOT_QUALIFIED" ->
                    R.string.alipay_payment_error_account_anomaly

                "USER_STATUS_ABNORMAL" ->
                    R.string.alipay_payment_error_account_anomaly

                "PAYMENT_AMOUNT_EXCEED_LIMIT" ->
                    R.string.alipay_payment_error_account_transaction_limit_exceeded

                "PAYMENT_COUNT_EXCEED_LIMIT" ->
                    R.string.alipay_payment_error_account_transaction_limit_exceeded

                else -> com.taptap.payment.protocol.R.string.page_purchase_on_payment_failed
            }
            getString(stringRes)
        }
        return result ?: error
    }
}
