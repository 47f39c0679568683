/*
 * Implements the Braintree provider of the payment protocol. setParams builds a Braintree client
 * from the server's client token and starts device-data collection. getTradeCreationParams waits
 * briefly for that data so it can go into trade creation. processPayment checks the provider
 * parameters, starts a native or web Braintree activity on the main thread, and then suspends
 * until asyncResult is completed. The callback registered in init completes asyncResult, and
 * preparePayment must run before each payment so that a fresh deferred is awaited.
 */
package com.taptap.payment.braintree

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.DataCollector
import com.taptap.payment.braintree.convert.BraintreeErrorConvert
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import java.lang.ref.WeakReference

class BraintreePayment : IPayment {
    override val provider: String
        get() = PROVIDER

    /**
     * Nullable injection; when no manager or context is available, setParams builds no client and
     * completes the device-data wait with null.
     */
    private val tapSDKManager: ITapSDKManager? by ServiceManagerComponent.injectOrNull()

    private var clientToken: String? = null
    private var braintreeClient: BraintreeClient? = null
    /**
     * Held weakly so this object does not keep the activity alive; once the activity is collected,
     * get() returns null and getFailedException reports a missing context.
     */
    private var context = WeakReference<Activity>(null)
    private var dataCollector: DataCollector? = null
    private var deviceData: String? = null

    /**
     * Completed with null on success or with a Throwable on failure, and processPayment turns that
     * value into its Result.
     */
    internal var asyncResult = CompletableDeferred<Throwable?>()
    /**
     * Created once per instance, so only its first completion counts: either the first device-data
     * callback or a setParams call that built no client.
     */
    private val collectDeviceDataDeferred = CompletableDeferred<String?>()

    init {
        setBraintreeResultCallback(object : BraintreeResultInternalCallback {
            override fun onResult(result: Throwable?) {
                asyncResult.complete(result)
            }
        })
    }

    override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {
        // Cleared so getTradeCreationParams waits for data from the new client instead of reusing
        // an earlier value.
        deviceData = null
        clientToken = params.clientToken
        tapSDKManager?.context?.let { context ->
            clientToken?.let { clientToken ->
                val braintreeClient = BraintreeClient(context, clientToken)

                dataCollector = DataCollector(braintreeClient).apply {
                    // The callback's error argument is ignored; a null deviceData still completes
                    // the deferred, so no waiter is left hanging.
                    collectDeviceData(context) { deviceData, _ ->
                        this@BraintreePayment.deviceData = deviceData
                        collectDeviceDataDeferred.complete(deviceData)
                    }
                }
                this.braintreeClient = braintreeClient
                // Returning here skips the null completion below; the collection callback
                // completes the deferred later.
                return
            }
        }
        // Reached only when the context or the token is missing; completing with null lets
        // getTradeCreationParams return at once instead of waiting out its timeout.
        collectDeviceDataDeferred.complete(null)
    }

    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    private val techTrack: ITapPayTechTrack? by ServiceManagerComponent.inject()

    override fun preparePayment() {
        super.preparePayment()
        // A coroutine still awaiting the old deferred receives a CancellationException, and later
        // callback results go to the new instance.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        if (deviceData.isNullOrEmpty()) {
            // After 3000 ms withTimeoutOrNull yields null, so trade creation goes ahead without
            // device data.
            deviceData = withTimeoutOrNull(3000) {
                collectDeviceDataDeferred.await()
            }
        }
        return TradeCreationParams(dataForCollector = deviceData, params = null)
    }

    //方法返回error异常
    private fun getFailedException(methodType: PaymentMethodBean.Type?, content: ProviderParamsBean.Braintree?): PaymentException? {
        // The checks run in order: AUTO_DEBIT always fails here, then null content, then a
        // provider error, then a lost activity. A null return means the payment may proceed, and
        // each failure also records its end type for tracking.
        return if (methodType == PaymentMethodBean.Type.AUTO_DEBIT) {
            techTrack?.setPaymentDurationEndType("provider_error", "paypal AUTO DEBIT paid failed")
            PaymentException(
                ErrorCode.PAYMENT_FAILED,
                "paypal AUTO DEBIT paid failed"
            )
        } else {
            if (content == null) {
                techTrack?.setPaymentDurationEndType("provider_error", "paypal CONTENT is null")
                return PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "paypal CONTENT is null"
                )
            }

            if (content.error != null) {
                techTrack?.setPaymentDurationEndType("provider_error", content.error ?: "")
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    BraintreeErrorConvert.explain(tapSDKManager?.context,content.error ?: "unknown error")
                )
            } else if (context.get() == null) {
                techTrack?.setPaymentDurationEndType("provider_error", "paypal context is null")
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "paypal context is null"
                )
            } else {
                null
            }
        }
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // A decoding failure is logged and treated as null content, which becomes
        // PAYMENT_PARAMS_ERROR unless the method type is AUTO_DEBIT.
        val content = processInfo.providerParams?.let { element ->
            try {
                TapJson.json.decodeFromJsonElement<ProviderParamsBean.Braintree?>(element)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }
        getFailedException(processInfo.paymentMethodType, content)?.let {
            return Result.failure(
                it
            )
        }
        //包名全小写时使用原生界面，否则使用webView
        withContext(Dispatchers.Main) {
            // For example, "com.foo.bar" equals its lowercase form and opens BraintreeActivity,
            // while "com.Foo.bar" opens BraintreeWebActivity.
            val packageName = context.get()?.applicationContext?.packageName ?: ""
            context.get()?.let { activity ->
                if (packageName.lowercase() == packageName) {
                    techTrack?.setBrainIntentType("braintreeIntent")
                    Intent(context.get(), BraintreeActivity::class.java)
                } else {
                    techTrack?.setBrainIntentType("braintreeWebIntent")
                    Intent(context.get(), BraintreeWebActivity::class.java)
                }.also {
                    // A token sent with this payment takes precedence over the one stored by
                    // setParams.
                    it.putExtra(ARG_TOKEN_KEY, content?.clientToken ?: clientToken)
                    it.putExtra(ARG_ORDER_KEY, transaction.transactionId)
                    it.putExtra(ARG_LAUNCH_KEY, true)
                    it.putExtra(ARG_METHOD_TYPE_KEY, processInfo.paymentMethodType?.name)
                    activity.startActivity(it)
                }
            }
        }

        // Suspends until the result callback completes asyncResult; a null error returns the same
        // transaction as a success.
        return withContext(Dispatchers.IO) {
            val error = asyncResult.await()
            if (error == null) {
                Result.success(transaction)
            } else {
                Result.failure(error)
            }
        }
    }

    companion object {
        private const val TAG = "BraintreePayment"

        /**
         * Intent extra keys; processPayment sets the token, order, launch and method-type extras.
         */
        const val ARG_TOKEN_KEY = "token"
        const val ARG_ORDER_KEY = "order"
        const val ARG_AMOUNT_KEY = "amount"
        const val ARG_ERROR_KEY = "error"
        const val ARG_CURRENCY_CODE_KEY = "currencyCode"
        const val ARG_LAUNCH_KEY = "launch"
        const val ARG_METHOD_TYPE_KEY = "methodType"
        const val PROVIDER = "braintree"
    }
}
