package com.taptap.payment.checkout.initializer

import android.content.Context
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.task.InitializeTask

/**
 * Keeps what the checkout pages need from the SDK options.
 */
object TapCheckoutStarter {

    /**
     * Null until the SDK is initialized.
     */
    var region: RegionType? = null
        private set

    fun init(options: TapTapSdkOptions) {
        region = options.regionType
    }
}

class TapCheckoutInitializer : InitializeTask {

    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapCheckoutStarter.init(options)
    }
}
