package com.taptap.payment.sdk.unity

/**
 * The payment options the bridge builds TapTapIAP from. Nothing sets them, so every field is null
 * and the bridge applies its defaults.
 */
internal object InternalConfig {

    val sdkOption = SdkOption()

    class SdkOption {
        val paymentOptions = PaymentOptions()
    }

    class PaymentOptions {
        val logEnabled: Boolean? = null
        val region: String? = null
        val enableAutoAcknowledge: Boolean? = null
        val autoReconnectEnabled: Boolean? = null
    }
}
