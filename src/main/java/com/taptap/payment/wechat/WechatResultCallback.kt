/*
 * App-wide slot the waiting payment fills; WeChat activities report through it, null meaning
 * success.
 */
package com.taptap.payment.wechat

interface WechatResultInternalCallback {
    fun onResult(result: Throwable?)
}

var wechatResultCallback: WechatResultInternalCallback? = null
    private set

fun setWechatResultCallback(callback: WechatResultInternalCallback) {
    wechatResultCallback = callback
}
