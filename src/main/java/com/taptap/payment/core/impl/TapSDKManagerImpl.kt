package com.taptap.payment.core.impl

import android.content.Context
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.protocol.ITapSDKManager

/**
 * The registered ITapSDKManager: what the starter kept from the SDK init.
 */
class TapSDKManagerImpl : ITapSDKManager {

    override val context: Context?
        get() = TapPaymentCoreStarter.context

    override val packageName: String
        get() = TapPaymentCoreStarter.packageName

    override fun getDeviceID(): String = TapPaymentCoreStarter.deviceID
}
