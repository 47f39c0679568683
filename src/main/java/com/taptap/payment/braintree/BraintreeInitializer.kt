package com.taptap.payment.braintree

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.task.InitializeTask

/**
 * The Braintree SDK needs WorkManager. An app's merged manifest starts it at launch; where that start
 * has not run, the SDK's init starts it.
 */
class BraintreeInitializer : InitializeTask {

    override fun execute(context: Context, options: TapTapSdkOptions) {
        try {
            WorkManager.getInstance(context)
        } catch (e: IllegalStateException) {
            WorkManager.initialize(context, Configuration.Builder().build())
        }
    }
}
