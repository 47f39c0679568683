/*
 * Backend path constants; PATH_POLL is the checkout confirm path.
 */
package com.taptap.payment.core.net.impl

object PaymentSDKNetConstant {
    const val PATH_POLL = "/checkout/v1/confirm"
}
