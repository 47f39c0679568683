/*
 * A startup task that initializes the payment core. It passes the application context, the client
 * ID from the SDK options, a network implementation and a log instance obtained from the injected
 * log service.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import com.taptap.sdk.startup.task.InitializeTask

class TapPaymentCoreInitializer : InitializeTask {

  private val coreService: OpenLogService by ServiceManagerComponent.inject()
  /**
   * Lazy, so the service lookup first happens inside execute().
   */
  private val openLogImpl by lazy { coreService.obtainOpenlog("TapPayment", "4.10.2") }

  override fun execute(context: Context, options: TapTapSdkOptions) {
    TapPaymentCoreStarter.init(
      context = context.applicationContext,
      clientID = options.clientId,
      netExternal = PaymentSDKNetImpl(),
      tapOpenlog = openLogImpl
    )
  }
}
