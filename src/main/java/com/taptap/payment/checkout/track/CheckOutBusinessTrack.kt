/*
 * Names the checkout's user-facing analytics events and their properties, all sent through
 * CheckOutTrackLog. Top-level events are logged directly. The nested page objects inherit
 * PageTrack, so each of their events also carries the page name, and they also get page view, page
 * time and dialog events.
 */
package com.taptap.payment.checkout.track

/**
 * What the user sees and does on the checkout pages.
 */
object CheckOutBusinessTrack {

    /**
     * Sets the same open id field as CheckOutTechnologyTrack.setOpenId; that id is added to every
     * later event from either object.
     */
    fun setOpenId(openId: String) {
        CheckOutTrackLog.openId = openId
    }

    fun paymentPageLoad() {
        CheckOutTrackLog.log("payment_page_load")
    }

    fun paymentToLogin(tapClientInstalled: Boolean) {
        CheckOutTrackLog.log("payment_to_login", "tap_client_installed" to tapClientInstalled)
    }

    /**
     * The three login outcomes share one action and differ only in the result property; only
     * success carries the open id.
     */
    fun paymentLoginSucceedResult(openId: String) {
        CheckOutTrackLog.log("payment_login_result", "result" to "succeed", "login_open_id" to openId)
    }

    fun paymentLoginFailedResult() {
        CheckOutTrackLog.log("payment_login_result", "result" to "failed")
    }

    fun paymentLoginCancelResult() {
        CheckOutTrackLog.log("payment_login_result", "result" to "cancel")
    }

    object CheckoutPage : PageTrack("checkout_page") {

        fun clickBuy(method: String?, succeed: Boolean) {
            // Each value is sent as its toString text, so a null method arrives as the text null.
            log("click_buy", "method" to method, "succeed" to succeed)
        }

        fun navToCreateNewPage(succeed: Boolean) {
            log("nav_to_create_new_page", "succeed" to succeed)
        }

        fun viewPaymentMethod(method: String?) {
            log("view_payment_method", "method" to method)
        }
    }

    object CreateNewPage : PageTrack("create_new_card_page") {

        /**
         * The valid flag is logged under the key succeed.
         */
        fun clickBuy(valid: Boolean) {
            log("click_buy", "succeed" to valid)
        }
    }

    object StatusPage : PageTrack("status_page") {

        fun viewState(state: String) {
            log("view_state", "state" to state)
        }

        fun addCardResult(succeed: Boolean, errorCode: String) {
            log("add_card_result", "succeed" to succeed, "error_code" to errorCode)
        }

        fun paymentResult(method: String, succeed: Boolean, errorCode: String) {
            log("payment_result", "method" to method, "succeed" to succeed, "error_code" to errorCode)
        }

        fun viewConfirmPaymentDialog(transactionId: String?) {
            log("view_confirm_payment_dialog", "transaction_id" to transactionId)
        }

        fun clickConfirmDialogSureButton(transactionId: String?) {
            log("click_confirm_dialog_sure", "transaction_id" to transactionId)
        }

        fun clickConfirmDialogCancelButton(transactionId: String?) {
            log("click_confirm_dialog_cancel", "transaction_id" to transactionId)
        }
    }
}
