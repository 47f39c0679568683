package com.taptap.payment.protocol.track

import android.os.SystemClock
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

/**
 * The payment module's technical events, handed to the analytics service's log.
 */
object TapPaymentTechnologyTrack {

    private val openLogService: OpenLogService? by ServiceManagerComponent.injectOrNull()

    private val openlog by lazy { openLogService?.obtainOpenlog("TapPayment", "4.10.2") }

    /**
     * One payment's duration: it starts with its first recorded step; each step is kept as the milliseconds
     * since then, and [endType] sends them all as one "payment_duration" event and starts afresh.
     */
    object PaymentDuration {

        private var startTime: Long? = null

        private val properties = mutableMapOf<String, String>()

        @Synchronized
        fun mark(step: String) {
            val now = SystemClock.elapsedRealtime()
            properties[step] = (now - (startTime ?: now.also { startTime = it })).toString()
        }

        @Synchronized
        fun set(key: String, value: String) {
            properties[key] = value
        }

        @Synchronized
        fun endType(type: String, errorMsg: String = "") {
            mark("duration")
            properties["end_type"] = type
            properties["error_msg"] = errorMsg
            openlog?.logEvent("payment_duration", properties.toMap())
            properties.clear()
            startTime = null
        }
    }
}
