package com.taptap.payment.iap.api

/**
 * Options of a TapTapIAP instance. region is sent with product queries when it is not empty;
 * enableLog logs every result; enableAutoAcknowledge finishes a paid purchase on the backend
 * before it is reported.
 */
class TapBillingOption(
    val region: String = "",
    val enableLog: Boolean = false,
    val enableAutoAcknowledge: Boolean = false,
)
