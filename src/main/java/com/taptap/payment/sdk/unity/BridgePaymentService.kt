package com.taptap.payment.sdk.unity

import android.app.Activity
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

/**
 * The calls the engine makes. The engine finds the implementation through the service registry
 * (META-INF/services).
 */
interface BridgePaymentService {

    fun initSDK(activity: Activity?, clientId: String?, clientToken: String?, initConfig: String?)

    fun retrieveProducts(productStrings: Array<String>?, callback: EngineBridgeCallback?)

    fun purchase(activity: Activity?, productId: String?, payload: String?, callback: EngineBridgeCallback?)

    fun finishTransaction(transactionId: String?)

    fun restorePurchase(callback: EngineBridgeCallback?)
}
