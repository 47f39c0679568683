package com.taptap.payment.protocol.bean

/**
 * What a provider adds to the trade: the device data for the risk check and the URL its page returns to.
 */
data class TradeCreationParams(val dataForCollector: String?, val params: String?)
