/*
 * Names the checkout's technical analytics events, sent through CheckOutTrackLog without a page
 * property. ConfirmPayment logs each step of confirming a payment as its own action.
 */
package com.taptap.payment.checkout.track

/**
 * The checkout's technical events: how a session ended and the steps of a payment's confirmation.
 */
object CheckOutTechnologyTrack {

    /**
     * Writes the open id shared with CheckOutBusinessTrack.
     */
    fun setOpenId(openId: String) {
        CheckOutTrackLog.openId = openId
    }

    object SessionDuration {

        /**
         * Logs only the result and message; no time is measured here.
         */
        fun sessionEndTime(result: String, message: String) {
            CheckOutTrackLog.log("session_end", "result" to result, "message" to message)
        }
    }

    object ConfirmPayment {

        fun confirmOrderStart() {
            CheckOutTrackLog.log("confirm_order_start")
        }

        fun setPaymentMethod(method: String, provider: String) {
            CheckOutTrackLog.log("confirm_payment_method", "method" to method, "provider" to provider)
        }

        fun setTransactionId(transactionId: String) {
            CheckOutTrackLog.log("confirm_transaction_id", "transaction_id" to transactionId)
        }

        fun doubleCheckStart() {
            CheckOutTrackLog.log("confirm_double_check_start")
        }

        fun cancel() {
            CheckOutTrackLog.log("confirm_cancel")
        }
    }
}
