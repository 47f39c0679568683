// Stands in for the platform SDK core's HTTP response handling (outside code that can't be had).
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

interface ITapHttpResponseHandler<T> {
    /** A non-null Result ends the call with it; null lets the parser go on. */
    fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>?
}

sealed class TapHttpParser<T> {

    internal abstract fun parse(response: TapHttpResponse<JsonObject>): Result<T>

    class SdkDefaultParser<T>(
        private val handler: ITapHttpResponseHandler<T>,
        private val mapper: (TapHttpResponse<JsonObject>) -> T?,
    ) : TapHttpParser<T>() {

        override fun parse(response: TapHttpResponse<JsonObject>): Result<T> {
            handler.handleResponse(response)?.let { return it }
            if (response.success == false) {
                val error = try {
                    response.data?.let { TapJson.json.decodeFromJsonElement<TapHttpResponseError>(it) }
                } catch (e: Exception) {
                    null
                }
                return Result.failure(error?.let { TapHttpException.ServerError(it) }
                    ?: TapHttpException.ParseError("failed response without a readable error: $response"))
            }
            return mapper(response)?.let { Result.success(it) }
                ?: Result.failure(TapHttpException.ParseError("response data can't be read: $response"))
        }
    }
}

sealed class TapHttpRetry {
    /** Each call is sent once. */
    class NoneRetry : TapHttpRetry()
}
