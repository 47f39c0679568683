/*
 * Groups one serializable class per provider for the per-payment params decoded from the backend's
 * pay info; the outer class only namespaces them. Every field is nullable with a null default, so
 * missing keys decode without error. Every class except AlipayCN carries an error field beside the
 * values its provider needs.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

/**
 * The per-payment params each provider gets in the backend's pay info ([ProcessPaymentParamsBean.providerParams]).
 */
class ProviderParamsBean {

    @Serializable
    data class AlipayCN(val orderStr: String? = null, val orderUrl: String? = null)

    @Serializable
    data class AlipayPlus(val error: String? = null, val url: String? = null)

    @Serializable
    data class Generic(val error: String? = null, val url: String? = null, val authCodeField: String? = null)

    @Serializable
    data class Stripe(
        val error: String? = null,
        val paymentMethodId: String? = null,
        val paymentIntent: String? = null,
        val publishableKey: String? = null,
    )

    @Serializable
    data class Braintree(val error: String? = null, val clientToken: String? = null)

    /**
     * dataAvailable treats an empty string like null, so a single blank field, such as an empty
     * sign, makes the whole request unusable.
     */
    @Serializable
    data class WechatApp(
        val error: String? = null,
        val appId: String? = null,
        val partnerId: String? = null,
        val prepayId: String? = null,
        val nonceStr: String? = null,
        val timestamp: String? = null,
        val packageValue: String? = null,
        val sign: String? = null,
    ) {
        /**
         * The WeChat SDK request needs every field.
         */
        fun dataAvailable(): Boolean =
            listOf(appId, partnerId, prepayId, nonceStr, timestamp, packageValue, sign).none { it.isNullOrEmpty() }
    }

    @Serializable
    data class WechatH5(val error: String? = null, val normalUrl: String? = null)
}
