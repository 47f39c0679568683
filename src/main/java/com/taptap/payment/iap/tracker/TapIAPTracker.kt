package com.taptap.payment.iap.tracker

import com.taptap.payment.core.initializer.TapPaymentCoreStarter

/**
 * The purchase API's events, handed to the analytics log that the payment core keeps.
 */
object TapIAPTracker {

    fun trackFail(funcName: String, sessionId: String, msg: String) {
        TapPaymentCoreStarter.tapOpenlog?.logEvent(
            "iap_fail",
            mapOf("func_name" to funcName, "session_id" to sessionId, "msg" to msg)
        )
    }
}
