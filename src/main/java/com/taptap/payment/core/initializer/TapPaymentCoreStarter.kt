package com.taptap.payment.core.initializer

import android.content.Context
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.sdk.common.services.TapOpenlog
import java.util.UUID

/**
 * What the payment core keeps from the SDK init, for the providers and the services.
 */
object TapPaymentCoreStarter {

    var context: Context? = null
        private set

    var clientID: String = ""
        private set

    /**
     * A random id stored in the app's preferences on first init, so it stays the same across runs.
     */
    var deviceID: String = ""
        private set

    var packageName: String = ""
        private set

    var tapOpenlog: TapOpenlog? = null
        private set

    fun init(context: Context, clientID: String, netExternal: IPaymentNetExternal, tapOpenlog: TapOpenlog) {
        this.context = context
        this.clientID = clientID
        this.packageName = context.packageName
        this.tapOpenlog = tapOpenlog
        val preferences = context.getSharedPreferences("tap_payment_core", Context.MODE_PRIVATE)
        deviceID = preferences.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("device_id", it).apply() }
        PaymentNetProxy.init(netExternal)
    }
}
