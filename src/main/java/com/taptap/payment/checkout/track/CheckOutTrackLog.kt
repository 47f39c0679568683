package com.taptap.payment.checkout.track

import android.os.SystemClock
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

/**
 * The checkout's events, handed to the analytics service's log with the signed-in open id.
 */
internal object CheckOutTrackLog {

    private val openLogService: OpenLogService? by ServiceManagerComponent.injectOrNull()

    private val openlog by lazy { openLogService?.obtainOpenlog("TapPaymentCheckout", "4.10.2") }

    var openId = ""

    fun log(action: String, vararg properties: Pair<String, Any?>) {
        openlog?.logEvent(
            action,
            mapOf("open_id" to openId) + properties.associate { (key, value) -> key to value.toString() }
        )
    }
}

/**
 * A page's view and the time it was shown: pageTime sends the milliseconds since pageView.
 */
open class PageTrack internal constructor(private val page: String) {

    private var viewTime = 0L

    internal fun log(action: String, vararg properties: Pair<String, Any?>) {
        CheckOutTrackLog.log(action, "page" to page, *properties)
    }

    fun pageView() {
        viewTime = SystemClock.elapsedRealtime()
        log("page_view")
    }

    fun pageTime() {
        log("page_time", "duration" to SystemClock.elapsedRealtime() - viewTime)
    }

    fun viewDialog() {
        log("view_dialog")
    }
}
