package com.taptap.payment.protocol.error

import android.content.Context
import com.taptap.payment.protocol.R

/**
 * The text shown for a failed payment: the error's own message when it has one (providers explain their
 * errors already), else the localized text of the code.
 */
fun ErrorCode.toErrorText(message: String?, context: Context): String {
    if (!message.isNullOrBlank()) return message
    return context.getString(
        when (this) {
            ErrorCode.PAYMENT_CANCEL -> R.string.page_purchase_on_payment_cancel
            ErrorCode.PAYMENT_PARAMS_ERROR -> R.string.page_purchase_on_params_error
            ErrorCode.NETWORK_ERROR -> R.string.page_purchase_on_network_error
            ErrorCode.PAYMENT_TOO_MANY_REQUEST -> R.string.page_purchase_on_too_many_request
            ErrorCode.INTERNAL_SERVER_ERROR -> R.string.page_purchase_on_internal_server_error
            ErrorCode.ORDER_NOT_APPROVED, ErrorCode.ORDER_VERIFY_ERROR -> R.string.page_purchase_on_order_not_confirmed
            ErrorCode.TIME_NOT_SYNC -> R.string.page_purchase_on_time_not_sync
            ErrorCode.NOT_LOGIN -> R.string.page_purchase_on_not_login
            ErrorCode.PAYMENT_FAILED, ErrorCode.UNKNOWN -> R.string.page_purchase_on_payment_failed
        }
    )
}
