/*
 * Launches an Alipay+ payment by decoding provider params, opening AlipayPlusActivity with the
 * payment URL, and suspending until a result arrives through a callback registered at
 * construction. register stores the host activity weakly, and preparePayment must run before each
 * payment so that a fresh deferred is in place for that callback to complete.
 * getTradeCreationParams supplies device JSON and a result URL for trade creation. processPayment
 * checks the decoded content, starts the activity on the main thread, then awaits the deferred,
 * where a null error means success. Each early failure is also reported to the optional tech
 * tracker before returning.
 */
package com.taptap.payment.alipay

import android.app.Activity
import android.content.Intent
import com.taptap.payment.alipay.convert.AlipayErrorConvert
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.protocol.utils.TapDeviceUtils
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.lang.ref.WeakReference
import java.util.TimeZone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

class AlipayPlusPayment : IPayment {

    init {
        // The callback completes whichever deferred asyncResult holds at that moment, so a result
        // arriving after preparePayment has swapped the field goes to the new payment; completing
        // a deferred that is already completed or cancelled has no effect.
        setAlipayPlusResultCallback(object : AlipayPlusResultInternalCallback {
            override fun onResult(result: Throwable?) {
                asyncResult.complete(result)
            }
        })
    }

    /**
     * Held weakly so this object does not keep a finished activity alive; until register runs,
     * processPayment fails with the "context is null" error.
     */
    private var context = WeakReference<Activity>(null)

    /**
     * Completed with null on success or with the failure throwable.
     */
    private var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()

    private val techTrack: ITapPayTechTrack? by ServiceManagerComponent.injectOrNull()

    override val provider: String
        get() = PROVIDER

    /**
     * The device ID falls back to an empty string, and screen size keys are added only while the
     * activity is still reachable, with index 0 of the size array used as height and index 1 as
     * width.
     */
    private fun deviceData(): String {
        val map = HashMap<String, String>()
        map["osType"] = "ANDROID"
        map["deviceTokenId"] = tapSDKManager?.getDeviceID() ?: ""
        map["timeZone"] = TimeZone.getDefault().id
        map["deviceBrand"] = TapDeviceUtils.getDeviceBrand()
        map["deviceModel"] = TapDeviceUtils.getDeviceModel()
        context.get()?.also {
            map["screenHeight"] = TapDeviceUtils.getDeviceSize(it)[0].toString()
            map["screenWidth"] = TapDeviceUtils.getDeviceSize(it)[1].toString()
        }
        return Json.encodeToString(map)
    }

    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the old deferred makes a processPayment still awaiting it throw
        // CancellationException instead of staying suspended forever.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        return TradeCreationParams(deviceData(), createResultUrl())
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        val providerParams = processInfo.providerParams
        val content: ProviderParamsBean.AlipayPlus? =
            if (providerParams != null) {
                try {
                    // A decoding exception is logged and then handled exactly like missing params.
                    TapJson.json.decodeFromJsonElement<ProviderParamsBean.AlipayPlus?>(providerParams)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            } else {
                null
            }
        if (content == null) {
            techTrack?.setPaymentDurationEndType(
                PROVIDER_ERROR_END_TYPE,
                "ALIPAY CONTENT is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "ALIPAY CONTENT is null"
                )
            )
        } else {
            // A provider error wins over a present URL, and its code is turned into a readable
            // message before failing.
            if (content.error != null) {
                techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, content.error ?: "")
                return Result.failure(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        AlipayErrorConvert.explain(tapSDKManager?.context, content.error ?: "unknown")
                    )
                )
            } else if (content.url == null) {
                techTrack?.setPaymentDurationEndType(
                    PROVIDER_ERROR_END_TYPE,
                    "ALIPAY open_url is null"
                )
                return Result.failure(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "ALIPAY open_url is null"
                    )
                )
            }
            val activity = context.get() ?: run {
                techTrack?.setPaymentDurationEndType(
                    PROVIDER_ERROR_END_TYPE,
                    "ALIPAY context is null"
                )
                return Result.failure(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "ALIPAY context is null"
                    )
                )
            }
            // The activity must be started on the main thread; this block returns as soon as
            // startActivity is called, not when the user finishes paying.
            withContext(Dispatchers.Main) {
                val intent = Intent(activity, AlipayPlusActivity::class.java)
                activity.let {
                    intent.putExtra(ARG_URL_KEY, content.url)
                    intent.putExtra(ARG_TRANSACTION_KEY, transaction.transactionId)
                    intent.putExtra(ARG_METHOD_KEY, processInfo.paymentMethod)
                    // True only for the AUTO_DEBIT_ADD method type, false for every other type.
                    intent.putExtra(
                        ARG_NEED_AUTH_CODE_KEY,
                        processInfo.paymentMethodType == PaymentMethodBean.Type.AUTO_DEBIT_ADD
                    )
                    it.startActivity(intent)
                }
            }
            // Wait for the result reported back by AlipayPlusActivity
            return withContext(Dispatchers.IO) {
                // There is no timeout, so this waits until the callback fires or a later
                // preparePayment cancels the deferred.
                val error = asyncResult.await()
                if (error == null) Result.success(transaction) else Result.failure(error)
            }
        }
    }

    companion object {

        const val PROVIDER = "alipay_plus"

        val tapSDKManager: ITapSDKManager? by ServiceManagerComponent.injectOrNull()

        const val TAG = "AlipayPlusPayment"

        const val PROVIDER_ERROR_END_TYPE = "provider_error"
        internal const val ARG_TRANSACTION_KEY = "transaction"
        internal const val ARG_ERROR_KEY = "error"
        internal const val ARG_URL_KEY = "url"
        internal const val ARG_METHOD_KEY = "method"
        internal const val ARG_NEED_AUTH_CODE_KEY = "needAuthCode"

        fun createResultUrl(): String {
            return "com.taptap.payment://${tapSDKManager?.packageName}/$PROVIDER/result"
        }
    }
}
