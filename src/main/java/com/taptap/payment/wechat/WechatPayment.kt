/*
 * Implements the WeChat payment provider. Trade creation receives a JSON blob of device facts and
 * a result URL. processPayment then sends each payment down an app flow or an H5 flow, chosen by
 * method string. Each flow checks the server's provider params, opens a pay activity on the main
 * thread, and suspends on asyncResult. The callback registered in init completes asyncResult.
 * register must supply the Activity first, and preparePayment must swap in a fresh deferred before
 * every payment.
 */
package com.taptap.payment.wechat

import android.app.Activity
import android.content.Intent
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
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

class WechatPayment : IPayment {
    override val provider: String
        get() = WechatPayment.PROVIDER

    /**
     * Held weakly so the provider does not keep the Activity alive; it is empty until register,
     * and once the Activity is collected both payment flows fail with "context is null".
     */
    private var context: WeakReference<Activity> = WeakReference(null)

    /**
     * A null completion means the payment succeeded and a non-null Throwable is the failure to
     * return; once completed, any later await returns at once, which is why preparePayment
     * replaces it.
     */
    private var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()

    /**
     * Optional tracker; when no implementation is registered, every techTrack call below is
     * skipped.
     */
    private val techTrack: ITapPayTechTrack? by ServiceManagerComponent.injectOrNull<ITapPayTechTrack>()

    /**
     * Builds a flat JSON object of strings, e.g.
     * {"osType":"ANDROID","timeZone":"Asia/Shanghai",...}; deviceTokenId falls back to an empty
     * string when the SDK manager is absent.
     */
    private fun deviceData(): String {
        val map: HashMap<String, String> = HashMap()
        map["osType"] = "ANDROID"
        map["deviceTokenId"] = tapSDKManager?.getDeviceID() ?: ""
        map["timeZone"] = TimeZone.getDefault().id
        map["deviceBrand"] = TapDeviceUtils.getDeviceBrand()
        map["deviceModel"] = TapDeviceUtils.getDeviceModel()
        // Screen fields are added only while the Activity is still reachable, so before register
        // the JSON has no screen keys.
        context.get()?.let { activity ->
            map["screenHeight"] = TapDeviceUtils.getDeviceSize(activity)[0].toString()
            map["screenWidth"] = TapDeviceUtils.getDeviceSize(activity)[1].toString()
        }
        // HashMap keeps no fixed order, so the key order in the encoded JSON can vary between
        // calls.
        return Json.encodeToString(map)
    }

    init {
        // The callback reads asyncResult when it fires, so it completes whichever deferred
        // preparePayment installed last; complete on an already completed or cancelled deferred
        // returns false and the result is dropped.
        setWechatResultCallback(object : WechatResultInternalCallback {
            override fun onResult(result: Throwable?) {
                asyncResult.complete(result)
            }
        })
    }

    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    /**
     * Cancelling the old deferred makes any coroutine still awaiting it throw
     * CancellationException instead of hanging; without the new deferred a second payment would
     * see the first one's result immediately.
     */
    override fun preparePayment() {
        super.preparePayment()
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        return TradeCreationParams(
            deviceData(),
            createResultUrl()
        )
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // Unknown method strings fail with PAYMENT_PARAMS_ERROR and, unlike the flows below,
        // record nothing on the tracker.
        return when (processInfo.paymentMethod) {
            WechatPayment.WECHAT_PAY_APP -> processAppPayment(transaction, processInfo)
            WechatPayment.WECHAT_PAY_H5 -> processH5Payment(transaction, processInfo)
            else -> {
                Result.failure(
                    PaymentException(
                        ErrorCode.PAYMENT_PARAMS_ERROR,
                        "unknown payment method"
                    )
                )
            }
        }
    }

    private suspend fun processAppPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        val providerParams = processInfo.providerParams
        // A decoding exception is logged and then handled exactly like missing params, so both
        // reach the "CONTENT is null" failure.
        val wechatApp: ProviderParamsBean.WechatApp? = if (providerParams != null) {
            try {
                TapJson.json.decodeFromJsonElement<ProviderParamsBean.WechatApp?>(providerParams)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } else {
            null
        }
        if (wechatApp == null) {
            techTrack?.setPaymentDurationEndType(
                WechatPayment.PROVIDER_ERROR_END_TYPE,
                "WECHAT CONTENT is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "WECHAT CONTENT is null"
                )
            )
        }
        // A server-reported error takes priority as the message; otherwise incomplete fields give
        // the generic "data not available" text.
        if (wechatApp.error != null || !wechatApp.dataAvailable()) {
            val errorDesc = wechatApp.error ?: "WechatApp data not available"
            techTrack?.setPaymentDurationEndType(
                WechatPayment.PROVIDER_ERROR_END_TYPE,
                errorDesc
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    errorDesc
                )
            )
        }
        val activity = context.get() ?: run {
            techTrack?.setPaymentDurationEndType(
                WechatPayment.PROVIDER_ERROR_END_TYPE,
                "WECHAT context is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "WECHAT context is null"
                )
            )
        }
        // Activities must be started on the main thread; the transaction id, method and every
        // WeChat order field travel as intent extras under the companion's keys.
        withContext(Dispatchers.Main) {
            val intent = Intent(activity, WechatPayActivity::class.java)
            activity.let {
                intent.putExtra(WechatPayment.ARG_TRANSACTION_KEY, transaction.transactionId)
                intent.putExtra(WechatPayment.ARG_METHOD_KEY, processInfo.paymentMethod)
                intent.putExtra(WechatPayment.WECHAT_APP_ID, wechatApp.appId)
                intent.putExtra(WechatPayment.WECHAT_PARTNER_ID, wechatApp.partnerId)
                intent.putExtra(WechatPayment.WECHAT_PREPAY_ID, wechatApp.prepayId)
                intent.putExtra(WechatPayment.WECHAT_NONCE_STR, wechatApp.nonceStr)
                intent.putExtra(WechatPayment.WECHAT_TIMESTAMP, wechatApp.timestamp)
                intent.putExtra(WechatPayment.WECHAT_PACKAGE, wechatApp.packageValue)
                intent.putExtra(WechatPayment.WECHAT_SIGN, wechatApp.sign)
                it.startActivity(intent)
            }
        }

        // Suspends with no timeout until the result callback fires; success returns the same
        // transaction object that was passed in.
        return withContext(Dispatchers.IO) {
            asyncResult.await()?.let { error -> Result.failure(error) } ?: Result.success(
                transaction
            )
        }
    }

    private suspend fun processH5Payment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        val providerParams = processInfo.providerParams
        val wechatH5: ProviderParamsBean.WechatH5? = if (providerParams != null) {
            try {
                TapJson.json.decodeFromJsonElement<ProviderParamsBean.WechatH5?>(providerParams)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } else {
            null
        }
        if (wechatH5 == null) {
            techTrack?.setPaymentDurationEndType(
                WechatPayment.PROVIDER_ERROR_END_TYPE,
                "WECHAT CONTENT is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "WECHAT CONTENT is null"
                )
            )
        }
        // The tracker gets the server's error text while the caller only sees the message
        // "unknown".
        if (wechatH5.error != null) {
            techTrack?.setPaymentDurationEndType(
                WechatPayment.PROVIDER_ERROR_END_TYPE,
                wechatH5.error ?: ""
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "unknown"
                )
            )
        }
        val activity = context.get() ?: run {
            techTrack?.setPaymentDurationEndType(
                WechatPayment.PROVIDER_ERROR_END_TYPE,
                "WECHAT context is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "WECHAT context is null"
                )
            )
        }
        // Checks run in order: content, server error, Activity, then URL, so a missing URL is
        // reported only when everything before it passed.
        val payUrl = wechatH5.normalUrl ?: run {
            techTrack?.setPaymentDurationEndType(
                WechatPayment.PROVIDER_ERROR_END_TYPE,
                "WECHAT H5 url is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "WECHAT H5 url is null"
                )
            )
        }

        // Unlike the app flow, only the pay URL is passed; the transaction id and method are not
        // put in the intent.
        withContext(Dispatchers.Main) {
            val intent = Intent(activity, WechatH5PayActivity::class.java)
            activity.let { thisContext ->
                intent.putExtra(WechatPayment.ARG_PAY_URL_KEY, payUrl)
                thisContext.startActivity(intent)
            }
        }

        return withContext(Dispatchers.IO) {
            asyncResult.await()?.let { error -> Result.failure(error) } ?: Result.success(
                transaction
            )
        }
    }

    /**
     * Constants here are the intent extra keys and identifiers shared with the pay activities and
     * with processPayment's dispatch.
     */
    companion object {
        const val TAG = "WechatPayment"

        const val ARG_PAY_URL_KEY = "url"
        const val ARG_TRANSACTION_KEY = "transaction"
        const val ARG_METHOD_KEY = "method"
        const val ARG_ERROR_KEY = "error"

        const val WECHAT_APP_ID = "wechat_app_id"
        const val WECHAT_PARTNER_ID = "wechat_partner_id"
        const val WECHAT_PREPAY_ID = "wechat_prepay_id"
        const val WECHAT_NONCE_STR = "wechat_nonce_str"
        const val WECHAT_TIMESTAMP = "wechat_timestamp"
        const val WECHAT_PACKAGE = "wechat_package"
        const val WECHAT_SIGN = "wechat_sign"

        const val PROVIDER_ERROR_END_TYPE = "provider_error"

        fun createResultUrl(): String {
            return "com.taptap.payment://${tapSDKManager?.packageName}/wechat_pay/result"
        }

        const val PROVIDER = "wechat_pay"
        /**
         * These two values are the only paymentMethod strings processPayment accepts.
         */
        const val WECHAT_PAY_APP = "wechat_pay_app"
        const val WECHAT_PAY_H5 = "wechat_pay_h5"

        /**
         * Held in the companion, so every WechatPayment instance shares this one delegate-supplied
         * manager, used by both deviceData and createResultUrl.
         */
        private val tapSDKManager: ITapSDKManager? by ServiceManagerComponent.inject<ITapSDKManager>()
    }
}
