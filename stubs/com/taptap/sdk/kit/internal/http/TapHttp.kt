// Stands in for the platform SDK core's HTTP client (outside code that can't be had).
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.http.param.TapHttpGetParam
import com.taptap.sdk.kit.internal.http.param.TapHttpPostJsonParam
import standin.signin.SignInService
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends requests to the server whose base URL the system property `payment.server.url` gives.
 */
class TapHttp private constructor(
    private val name: String,
    private val version: String,
    private val logEnable: Boolean,
    private val readTimeout: Int,
    private val authorization: Boolean,
) {

    fun get(path: String): TapHttpGetParam = TapHttpGetParam(this, path)

    fun postJson(path: String): TapHttpPostJsonParam = TapHttpPostJsonParam(this, path)

    /**
     * Blocking request; returns the body of any HTTP status, throws IOException on transport failure.
     */
    internal fun execute(param: AbsTapHttpParam<*>): String {
        val base = System.getProperty(SERVER_URL_PROPERTY)
            ?: throw IOException("system property $SERVER_URL_PROPERTY is not set")
        val connection = URL(base.trimEnd('/') + param.path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = param.method
            connection.connectTimeout = readTimeout
            connection.readTimeout = readTimeout
            connection.setRequestProperty("User-Agent", "$name/$version")
            if (authorization) {
                SignInService.currentAccount?.let {
                    connection.setRequestProperty("Authorization", "Bearer ${it.accessToken}")
                }
            }
            param.body()?.let { body ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (logEnable) {
                TapLogger.d("$name ${param.method} ${param.path} -> $status $text")
            }
            return text
        } finally {
            connection.disconnect()
        }
    }

    class Builder internal constructor(private val name: String, private val version: String) {
        private var logEnable = false
        private var readTimeout = 15000
        private var authorization = false

        fun setLogEnable(enable: Boolean) = apply { logEnable = enable }

        fun readTimeout(millis: Int) = apply { readTimeout = millis }

        fun enableAuthorization() = apply { authorization = true }

        fun build() = TapHttp(name, version, logEnable, readTimeout, authorization)
    }

    companion object {
        const val SERVER_URL_PROPERTY = "payment.server.url"

        fun newBuilder(name: String, version: String) = Builder(name, version)
    }
}

sealed class TapHttpException(message: String?, cause: Throwable? = null) : Exception(message, cause) {

    /** The request did not reach the server or got no answer. */
    class NetworkError(cause: Throwable) : TapHttpException(cause.message, cause)

    /** The answer is not the expected envelope or its data can't be read. */
    class ParseError(message: String, cause: Throwable? = null) : TapHttpException(message, cause)

    /** The server answered with a failed envelope. */
    class ServerError(val error: TapHttpResponseError) : TapHttpException(error.msg ?: error.error)
}
