// Stands in for the platform SDK core's HTTP call (outside code that can't be had).
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.io.IOException

class TapHttpCall<T>(
    private val param: AbsTapHttpParam<*>,
    private val parser: TapHttpParser<T>,
    @Suppress("unused") private val retry: TapHttpRetry,
) {

    suspend fun enqueueResult(): Result<T> = withContext(Dispatchers.IO) {
        val body = try {
            param.http.execute(param)
        } catch (e: IOException) {
            return@withContext Result.failure(TapHttpException.NetworkError(e))
        }
        val response = try {
            TapJson.json.decodeFromString<TapHttpResponse<JsonObject>>(body)
        } catch (e: Exception) {
            return@withContext Result.failure(TapHttpException.ParseError("not a response envelope: $body", e))
        }
        parser.parse(response)
    }
}
