package com.taptap.payment.protocol.config

object TapPaymentConfig {

    /**
     * Turns on the HTTP clients' request logging.
     */
    var enableLog: Boolean = false
}
