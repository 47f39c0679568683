// Stands in for the platform SDK core's HTTP request parameters (outside code that can't be had).
package com.taptap.sdk.kit.internal.http.param

import com.taptap.sdk.kit.internal.http.TapHttp
import org.json.JSONObject

abstract class AbsTapHttpParam<P : AbsTapHttpParam<P>>(
    internal val http: TapHttp,
    internal val path: String,
    internal val method: String,
) {
    internal open fun body(): String? = null
}

class TapHttpGetParam(http: TapHttp, path: String) : AbsTapHttpParam<TapHttpGetParam>(http, path, "GET")

class TapHttpPostJsonParam(http: TapHttp, path: String) :
    AbsTapHttpParam<TapHttpPostJsonParam>(http, path, "POST") {

    private val json = JSONObject()

    fun addBody(body: JSONObject): TapHttpPostJsonParam {
        body.keys().forEach { json.put(it, body.get(it)) }
        return this
    }

    override fun body(): String = json.toString()
}
