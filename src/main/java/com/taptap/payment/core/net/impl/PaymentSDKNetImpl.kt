/*
 * Builds the payment checkout requests on one shared authorized TapHttp client and turns each
 * reply into a Kotlin Result. Each operation builds a JSON body or a GET path and passes it
 * through newPaymentCall. That pairs a handler, which turns server error payloads into
 * PaymentException, with a mapper that decodes success data into the requested type, and the call
 * is then awaited with enqueueResult. authorize and confirmPaid wrap their call in retry keyed on
 * ORDER_NOT_APPROVED, and confirmPaid also bounds all attempts with a total timeout.
 */
package com.taptap.payment.core.net.impl

import android.text.TextUtils
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

/**
 * TapTap 支付 SDK Net内部实现
 */
internal class PaymentSDKNetImpl : IPaymentNetExternal {

    /**
     * 实现交易创建接口
     */
    override suspend fun createTrade(
        createTradeRequestBean: CreateTradeRequestBean,
    ): Result<CreateTradeResponseBean> {
        // merchant_id, description and extra fall back to an empty string when null. method_hash,
        // device_data and params_return_url are added only when TextUtils.isEmpty is false,
        // meaning they are neither null nor zero-length.
        return httpClient.postJson("/checkout/v1/create")
            .addBody(JSONObject().apply {
                put("merchant_id", createTradeRequestBean.merchantId ?: "")
                put("reference_order_id", createTradeRequestBean.referenceOrderId)
                // The enum constant's name is sent as type, so renaming a constant changes the
                // wire value.
                put("type", createTradeRequestBean.type.name)
                put("method", createTradeRequestBean.method)
                put("method_type", createTradeRequestBean.methodType)
                put(
                    "price",
                    try {
                        // price is serialized with TapJson and parsed back into an org.json object
                        // so it nests as an object rather than a string. If either step throws,
                        // the error is logged and null is passed to put, which in org.json removes
                        // the key, so the request goes out without price.
                        JSONObject(TapJson.json.encodeToString(createTradeRequestBean.price))
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", null, e)
                        null
                    }
                )
                put("description", createTradeRequestBean.description ?: "")
                put("extra", createTradeRequestBean.extra ?: "")
                if (!TextUtils.isEmpty(createTradeRequestBean.methodHash)) {
                    put("method_hash", createTradeRequestBean.methodHash)
                }
                if (!TextUtils.isEmpty(createTradeRequestBean.deviceData)) {
                    put("device_data", createTradeRequestBean.deviceData)
                }
                if (!TextUtils.isEmpty(createTradeRequestBean.paramsReturnUrl)) {
                    put("params_return_url", createTradeRequestBean.paramsReturnUrl)
                }
            })
            .newPaymentCall<CreateTradeResponseBean>()
            .enqueueResult()
    }

    override suspend fun queryPayInfo(
        queryInfoRequestBean: TapTapQueryInfoRequestBean,
    ): Result<QueryPayInfoResponseBean> {
        // Only transaction_id is always written. method_type is tested for null alone, while the
        // string fields are skipped when null or empty. device_data and params_return_url come
        // from tradePaymentParams, so a null tradePaymentParams drops both.
        return httpClient.postJson("/checkout/v1/pay")
            .addBody(JSONObject().apply {
                put("transaction_id", queryInfoRequestBean.transactionId)
                if (!TextUtils.isEmpty(queryInfoRequestBean.method)) {
                    put("method", queryInfoRequestBean.method)
                }
                if (queryInfoRequestBean.methodType != null) {
                    put("method_type", queryInfoRequestBean.methodType)
                }
                if (!TextUtils.isEmpty(queryInfoRequestBean.methodHash)) {
                    put("method_hash", queryInfoRequestBean.methodHash)
                }
                if (!TextUtils.isEmpty(queryInfoRequestBean.tradePaymentParams?.deviceData)) {
                    put("device_data", queryInfoRequestBean.tradePaymentParams?.deviceData)
                }
                if (!TextUtils.isEmpty(queryInfoRequestBean.tradePaymentParams?.returnUrl)) {
                    put("params_return_url", queryInfoRequestBean.tradePaymentParams?.returnUrl)
                }
            })
            .newPaymentCall<QueryPayInfoResponseBean>()
            .enqueueResult()
    }

    /**
     * A GET with no body; the reified type argument of newPaymentCall decides what the reply data
     * is decoded into.
     */
    override suspend fun getProviderParams(): Result<ProviderParamsListBean> {
        return httpClient.get(
            "/checkout/v1/params",
        ).newPaymentCall<ProviderParamsListBean>().enqueueResult()
    }

    override suspend fun getPaymentConfig(): Result<PaymentConfigBean> {
        return httpClient.get(
            "/checkout/v1/payments-config",
        ).newPaymentCall<PaymentConfigBean>().enqueueResult()
    }

    override suspend fun authorize(
        transactionId: String,
        paymentNonce: String,
    ): Result<TapTapTransaction> {
        // The request is built inside the retry lambda, so each attempt sends a fresh request with
        // the same transaction_id and params_nonce.
        return retry(ErrorCode.ORDER_NOT_APPROVED) {
            httpClient.postJson("/checkout/v1/authorize")
                .addBody(JSONObject().apply {
                    put("transaction_id", transactionId)
                    put("params_nonce", paymentNonce)
                })
                .newPaymentCall<TapTapTransaction>()
                .enqueueResult()
        }
    }

    override suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        totalTimeout: Long,
    ): Result<TapTapTransaction> {
        // At least one identifier is needed to find the order. With both null the method fails at
        // once with PAYMENT_PARAMS_ERROR and sends nothing.
        if (transactionId == null && referenceOrderId == null) {
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "Confirm Purchase transactionId and referenceOrderId is null"
                )
            )
        }
        // totalTimeout is in milliseconds and caps all retry attempts together, not each request.
        // When it elapses, the running call is cancelled and withTimeoutOrNull yields null. A
        // value of zero or less yields null immediately, so a timeout is reported without any
        // request being made.
        val retry = withTimeoutOrNull(totalTimeout) {
            retry(ErrorCode.ORDER_NOT_APPROVED) {
                httpClient.postJson(PaymentSDKNetConstant.PATH_POLL)
                    .addBody(JSONObject().apply {
                        if (transactionId != null) {
                            put("transaction_id", transactionId)
                        }
                        if (referenceOrderId != null) {
                            put("reference_order_id", referenceOrderId)
                        }
                        // merchant_id is dropped only when null or empty; unlike cancel and
                        // refund, a whitespace-only id is still sent.
                        if (!merchantId.isNullOrEmpty()) {
                            put("merchant_id", merchantId)
                        }
                        put("force", true)
                    })
                    .newPaymentCall<TapTapTransaction>()
                    .enqueueResult()
            }
        }
        // A null result is treated as the timeout case and mapped to ORDER_VERIFY_ERROR. Any other
        // Result, success or failure, is returned unchanged.
        return if (retry == null) {
            Result.failure(
                PaymentException(
                    ErrorCode.ORDER_VERIFY_ERROR,
                    "Confirm Purchase timeout"
                )
            )
        } else {
            retry
        }
    }

    override suspend fun cancel(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
    ): Result<TapTapTransaction> {
        // Every identifier is optional and skipped when null, empty or whitespace-only. Nothing
        // checks that one is present, so an all-null call posts an empty object and the outcome
        // rests on the server's reply.
        return httpClient.postJson("/checkout/v1/cancel")
            .addBody(JSONObject().apply {
                if (!merchantId.isNullOrBlank()) {
                    put("merchant_id", merchantId)
                }
                if (!transactionId.isNullOrBlank()) {
                    put("transaction_id", transactionId)
                }
                if (!referenceOrderId.isNullOrBlank()) {
                    put("reference_order_id", referenceOrderId)
                }
            })
            .newPaymentCall<TapTapTransaction>()
            .enqueueResult()
    }

    override suspend fun refund(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
    ): Result<TapTapTransaction> {
        // Uses the same body rules as cancel, posted to the refund path.
        return httpClient.postJson("/checkout/v1/refund")
            .addBody(JSONObject().apply {
                if (!merchantId.isNullOrBlank()) {
                    put("merchant_id", merchantId)
                }
                if (!transactionId.isNullOrBlank()) {
                    put("transaction_id", transactionId)
                }
                if (!referenceOrderId.isNullOrBlank()) {
                    put("reference_order_id", referenceOrderId)
                }
            })
            .newPaymentCall<TapTapTransaction>()
            .enqueueResult()
    }

    /**
     * Declared inline with a reified T so decodeFromJsonElement can resolve the serializer for T.
     * The returned TapHttpCall wraps this request param with a SdkDefaultParser built from handler
     * and mapper, plus TapHttpRetry.NoneRetry.
     */
    inline fun <reified T> AbsTapHttpParam<*>.newPaymentCall(): TapHttpCall<T> {
        val handler = object : ITapHttpResponseHandler<T> {
            override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>? {
                // On success the handler returns null, which leaves the Result to the parser, and
                // the parser also holds mapper for the data. A failed response's data is decoded
                // as TapHttpResponseError and mapped through handleFailedResult. Missing or
                // undecodable error data, and a null response, all fall back to
                // INTERNAL_SERVER_ERROR with "Unknown error".
                if (response?.success == true) {
                    return null
                } else if (response?.success == false) {
                    val resultErrorData = try {
                        response.data?.let {
                            TapJson.json.decodeFromJsonElement<TapHttpResponseError>(it)
                        }
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", null, e)
                        null
                    }
                    return if (resultErrorData != null) {
                        Result.failure(handleFailedResult(resultErrorData))
                    } else {
                        Result.failure(
                            PaymentException(
                                ErrorCode.INTERNAL_SERVER_ERROR,
                                "Unknown error"
                            )
                        )
                    }
                }
                return Result.failure(
                    PaymentException(
                        ErrorCode.INTERNAL_SERVER_ERROR,
                        "Unknown error"
                    )
                )
            }

        }

        // Decodes the response body into the requested type
        val mapper: (TapHttpResponse<JsonObject>) -> T? = {
            try {
                // Yields null when the response has no data or when decoding to T throws; the
                // exception is logged, not rethrown.
                it.data?.let { data -> TapJson.json.decodeFromJsonElement<T>(data) }
            } catch (e: Exception) {
                TapLogger.loge("TapJson", null, e)
                null
            }
        }

        return TapHttpCall(
            this,
            TapHttpParser.SdkDefaultParser(handler, mapper),
            TapHttpRetry.NoneRetry()
        )
    }

    /**
     * Maps the server's error string to an ErrorCode and keeps msg, or an empty string, as the
     * message. For example, "invalid_time" gives TIME_NOT_SYNC, "access_denied" gives NOT_LOGIN,
     * and any unlisted string gives INTERNAL_SERVER_ERROR.
     */
    fun handleFailedResult(resultErrorData: TapHttpResponseError?): Throwable {
        if (resultErrorData == null) {
            return PaymentException(
                ErrorCode.INTERNAL_SERVER_ERROR,
                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
            )
        }
        return PaymentException(
            when (resultErrorData.error) {
                "business_code_error" -> {
                    // A business error carries its own numeric code. A null code is passed as -1,
                    // and whenever ErrorCode.fromInt returns null the result is NETWORK_ERROR.
                    ErrorCode.fromInt(resultErrorData.code ?: -1) ?: ErrorCode.NETWORK_ERROR
                }

                "invalid_time" -> {
                    ErrorCode.TIME_NOT_SYNC
                }

                "access_denied" -> {
                    ErrorCode.NOT_LOGIN
                }

                else -> {
                    ErrorCode.INTERNAL_SERVER_ERROR
                }
            }, resultErrorData.msg ?: ""
        )
    }

    /**
     * Built on first access and then shared by every request in this class;
     * LazyThreadSafetyMode.NONE skips locking on that first access. TapPaymentConfig.enableLog is
     * read once, at build time, so changing it later does not affect this client.
     */
    private val httpClient by lazy(LazyThreadSafetyMode.NONE) {
        TapHttp.newBuilder("TapPayment", "4.10.2")
            .setLogEnable(TapPaymentConfig.enableLog)
            .readTimeout(10000)
            .enableAuthorization()
            .build()
    }

}
