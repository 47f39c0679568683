/*
 * Opens a provider-supplied web page for a "generic" payment and suspends until the outcome comes
 * back through a result callback. The host first calls register to keep the activity weakly, and
 * getTradeCreationParams to send device details and the result URL. processPayment then validates
 * the provider params, starts GenericActivity on the main thread, and awaits asyncResult on the IO
 * dispatcher. The asyncResult deferred is shared state completed by the callback set up in init,
 * so preparePayment must run before each payment to give it a fresh, uncompleted deferred.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Intent
import com.taptap.payment.core.exception.GenericErrorConvert
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.TimeZone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

class GenericPayment : IPayment {

    override val provider: String
        get() = PROVIDER

    /**
     * Held weakly so this object does not keep a finished activity alive; every read must handle
     * null.
     */
    private var context: WeakReference<Activity> = WeakReference(null)

    /**
     * A null result means the payment succeeded and a Throwable means it failed. A deferred
     * completes only once, so later results are ignored until preparePayment replaces it.
     */
    private var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()

    init {
        // The callback reads the asyncResult property each time it fires, so after preparePayment
        // swaps the deferred, results go to the new one.
        setGenericResultCallback(object : GenericResultInternalCallback {
            override fun onResult(result: Throwable?) {
                asyncResult.complete(result)
            }
        })
    }

    override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {
        super.setParams(params)
    }

    /**
     * Builds a flat string map and encodes it as a JSON object, for example
     * {"osType":"ANDROID","timeZone":"Asia/Shanghai",...}. Screen keys are added only while the
     * activity is still alive.
     */
    private fun deviceData(): String {
        val deviceData: HashMap<String, String> = HashMap()

        deviceData["osType"] = "ANDROID"
        deviceData["deviceTokenId"] = TapPaymentCoreStarter.deviceID
        deviceData["timeZone"] = TimeZone.getDefault().id
        deviceData["deviceBrand"] = DeviceUtils.getDeviceBrand()
        deviceData["deviceModel"] = DeviceUtils.getDeviceModel()
        if (context.get() != null) {
            // Index 0 of getDeviceSize is stored as the height and index 1 as the width.
            deviceData["screenHeight"] = DeviceUtils.getDeviceSize(context.get())[0].toString()
            deviceData["screenWidth"] = DeviceUtils.getDeviceSize(context.get())[1].toString()
        }
        return Json.encodeToString(deviceData)

    }

    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling makes any coroutine still awaiting the old deferred stop with a
        // CancellationException instead of waiting forever. The new deferred then starts empty, so
        // a result left over from the last payment cannot end this one.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        return TradeCreationParams(deviceData(), RESULT_URL)
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // Validation failures return before any page is opened, so asyncResult is never awaited
        // for them.
        val checkResult = checkParams(processInfo)
        if (checkResult.isFailure) {
            return Result.failure(checkResult.exceptionOrNull() ?: PaymentException(ErrorCode.UNKNOWN,"Generic checkResult failed"))
        }
        val generic = checkResult.getOrThrow()

        // The activity is held from here, so it can't be collected before it starts the page on the
        // main thread; if it went after checkParams, the payment fails with checkParams' message.
        val activity = context.get() ?: return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "Generic context is null"))
        withContext(Dispatchers.Main) {
            val intent = Intent(
                activity,
                GenericActivity::class.java
            )
            activity.let {
                intent.putExtra(ARG_URL_KEY, generic.url)
                intent.putExtra(ARG_TRANSACTION_KEY, transaction.transactionId)
                intent.putExtra(ARG_METHOD_KEY, processInfo.paymentMethod)
                // An auth code is requested only when the method type is AUTO_DEBIT_ADD, and is
                // false for every other type.
                intent.putExtra(ARG_NEED_AUTH_CODE_KEY, processInfo.paymentMethodType == PaymentMethodBean.Type.AUTO_DEBIT_ADD)
                // When the provider gives no field name, the auth code is looked up under
                // "authCode".
                intent.putExtra(ARG_GENERIC_AUTH_KEY_STRING, generic.authCodeField ?: "authCode")
                it.startActivity(intent)

            }
        }

        // Suspends with no timeout until the result callback completes the current deferred or
        // preparePayment cancels it.
        return withContext(Dispatchers.IO) {
            // Wait for the result delivered through the generic result callback
            val error = asyncResult.await()
            if (error == null) {
                Result.success(transaction)
            } else {
                Result.failure(error)
            }
        }
    }

    /**
     * Checks run in a fixed order: missing or undecodable params, then a provider error, then a
     * missing url, then a lost activity. Each failure records a "provider_error" duration track
     * before returning. The first case uses PAYMENT_PARAMS_ERROR and the others use
     * PAYMENT_FAILED.
     */
    private fun checkParams(processInfo: ProcessPaymentParamsBean): Result<ProviderParamsBean.Generic> {
        var generic: ProviderParamsBean.Generic? = null
        val providerParams = processInfo.providerParams
        if (providerParams != null) {
            try {
                // A decode exception is logged and then handled the same way as absent params.
                generic = TapJson.json.decodeFromJsonElement<ProviderParamsBean.Generic>(providerParams)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", null, e)
            }
        }
        if (generic == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "provider_error",
                errorMsg = "ALIPAY CONTENT is null"
            )
            return Result.failure(
                exception = PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "Generic CONTENT is null, method: ${processInfo.paymentMethod}"
                )
            )
        } else {
            if (generic.error != null) {
                TapPaymentTechnologyTrack.PaymentDuration.endType(
                    "provider_error",
                    errorMsg = generic.error ?: ""
                )
                return Result.failure(
                    PaymentException(
                        errorCode = ErrorCode.PAYMENT_FAILED,
                        errMessage = GenericErrorConvert.explain(
                            context.get(),
                            generic.error ?: "unknown error"
                        )
                    )
                )
            } else if (generic.url == null) {
                TapPaymentTechnologyTrack.PaymentDuration.endType(
                    "provider_error",
                    errorMsg = "Generic open_url is null"
                )
                return Result.failure(
                    PaymentException(
                        errorCode = ErrorCode.PAYMENT_FAILED,
                        errMessage = "Generic open_url is null"
                    )
                )
            } else if (context.get() == null) {
                TapPaymentTechnologyTrack.PaymentDuration.endType(
                    "provider_error",
                    errorMsg = "Generic context is null"
                )
                return Result.failure(
                    PaymentException(
                        errorCode = ErrorCode.PAYMENT_FAILED,
                        errMessage = "Generic context is null"
                    )
                )
            }
        }
        return Result.success(generic)

    }

    companion object {
        const val PROVIDER = "generic"
        const val TAG = "GenericPayment"

        /**
         * Names of the intent extras that processPayment puts on the GenericActivity intent.
         */
        const val ARG_URL_KEY = "url"
        const val ARG_TRANSACTION_KEY = "order"
        const val ARG_METHOD_KEY = "method"
        const val ARG_ERROR_KEY = "error"
        const val ARG_NEED_AUTH_CODE_KEY = "needAuthCode"
        const val ARG_GENERIC_AUTH_KEY_STRING = "genericAuthKey"

        /**
         * Built once, when the companion is first initialized, so it uses the package name
         * TapPaymentCoreStarter holds at that moment.
         */
        val RESULT_URL = "com.taptap.payment://${TapPaymentCoreStarter.packageName}/$PROVIDER/result"
    }
}
