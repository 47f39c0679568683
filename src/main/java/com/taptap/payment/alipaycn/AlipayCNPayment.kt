/*
 * Runs an Alipay China payment from a registered Activity and suspends until a shared callback
 * reports the result. register keeps the Activity weakly, and preparePayment swaps in a fresh
 * pending result. processPayment decodes the provider parameters and picks a native-SDK or web
 * Activity by payment method. It starts that Activity on the main thread, then awaits the deferred
 * that the callback from init completes. Each failure before launch is logged to the optional tech
 * tracker and returned as a PAYMENT_FAILED result, not thrown.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Intent
import com.alipay.sdk.app.EnvUtils
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromJsonElement

class AlipayCNPayment : IPayment {
    override val provider: String = PROVIDER

    /**
     * May be null, so every tracking call goes through ?. and is skipped when no tracker is
     * provided.
     */
    private val techTrack: ITapPayTechTrack? by ServiceManagerComponent.injectOrNull()

    /**
     * Starts empty, so processPayment fails with "activity is null" until register is called.
     * Being weak, it does not keep a finished Activity alive.
     */
    private var activityRef: WeakReference<Activity> = WeakReference<Activity>(null)

    /**
     * Holds the outcome of the current payment: null means success and a Throwable means failure.
     * Once it has completed, a later await returns that same value at once, so it must be replaced
     * before each new payment.
     */
    private var asyncResult = CompletableDeferred<Throwable?>()

    init {
        // The callback reads the asyncResult property when it runs, so it completes whichever
        // deferred preparePayment installed last.
        setAlipayCNResultCallback(object : AlipayCNResultInternalCallback {
            override fun onResult(result: Throwable?) {
                asyncResult.complete(result)
            }
        })
        // In an RND build, this points the Alipay SDK at its sandbox environment each time an
        // instance is built.
        if (TapTapKit.isRND()) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX)
        }
    }

    override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {
        super.setParams(params)
    }

    override fun register(activity: Activity) {
        activityRef = WeakReference(activity)
    }


    override suspend fun getTradeCreationParams(): TradeCreationParams {
        return TradeCreationParams(null, null)
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the old deferred makes any coroutine still awaiting it end with a
        // CancellationException before the fresh one takes its place.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // A missing providerParams and one that fails to decode both give null. Decode errors are
        // logged, not rethrown.
        val orderInfo = processInfo.providerParams?.run {
            try {
                TapJson.json.decodeFromJsonElement<ProviderParamsBean.AlipayCN>(this)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }
        if (orderInfo == null) {
            techTrack?.setPaymentDurationEndType(
                result = "alipay_cn_order_info_is_null",
                msg = "orderInfo is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "orderInfo is null"
                )
            )
        }

        val activity = activityRef.get() ?: kotlin.run {
            techTrack?.setPaymentDurationEndType(
                result = "alipay_cn_pay_provider_error",
                msg = "activity is null"
            )
            return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "activity is null"))
        }
        val intent: Intent
        // The payment method picks both the target Activity and the extra's key. alipay_cn_app
        // passes orderStr to the native Activity, and alipay_cn_wap passes orderUrl to the web
        // Activity. A null or empty value fails before anything is launched.
        when (processInfo.paymentMethod) {
            APP_PAY_METHOD -> {
                val orderInfoStr = orderInfo.orderStr
                if (orderInfoStr.isNullOrEmpty()) {
                    techTrack?.setPaymentDurationEndType(
                        result = "alipay_cn_pay_provider_error",
                        msg = "orderInfoStr is null"
                    )
                    return Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "app orderInfoStr is null"
                        )
                    )
                }
                intent = Intent(activity, AlipayCNNativeActivity::class.java)
                intent.putExtra("order_app_pay_order_info", orderInfoStr)
            }

            H5_PAY_METHOD -> {
                val h5OrderUrl = orderInfo.orderUrl
                if (h5OrderUrl.isNullOrEmpty()) {
                    techTrack?.setPaymentDurationEndType(
                        result = "alipay_cn_pay_provider_error",
                        msg = "orderUrl is null"
                    )
                    return Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "h5 orderUrl is null"
                        )
                    )
                }
                intent = Intent(activity, AlipayCNWebActivity::class.java)
                intent.putExtra("alipayurl", h5OrderUrl)
            }

            else -> {
                techTrack?.setPaymentDurationEndType(
                    result = "alipay_cn_pay_provider_error",
                    msg = "unknown payment method"
                )
                return Result.failure(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "unknown payment method"
                    )
                )
            }
        }
        // startActivity is called on the main dispatcher, because this suspend function may be
        // running on another thread.
        withContext(Dispatchers.Main) {
            activity.startActivity(intent)
        }
        // Completed by the result callback registered in init
        val err = asyncResult.await()
        // A null error from the callback counts as success, and the incoming transaction is
        // returned unchanged.
        return if (err != null) {
            Result.failure(err)
        } else {
            Result.success(transaction)
        }
    }

    companion object {
        const val PROVIDER = "alipay_cn"

        const val APP_PAY_METHOD = "alipay_cn_app"
        const val H5_PAY_METHOD = "alipay_cn_wap"
    }
}
